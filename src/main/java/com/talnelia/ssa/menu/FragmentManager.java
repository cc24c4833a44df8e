/*
 * Keeps a list of panels that share one inner canvas and animates switching between them. Callers
 * register panels with addComponent: the first one registered is placed on the canvas, and later
 * ones wait in the list until a slide brings them in. slideRightTo and slideLeftTo start a
 * background thread that moves the target to the front of the list and calls slide. slide moves
 * both panels across the canvas in small timed steps, handing each position change to the Swing
 * event thread through runOnUiThread and waiting for it. Only one slide runs at a time; a request
 * made during a slide beeps and is dropped.
 */
package com.talnelia.ssa.menu;

import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.menuFragments.MenuFragment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FragmentManager {
	private static final String TAG = FragmentManager.class.getSimpleName();

	private final static int RIGHT = 1;
	private final static int LEFT = 2;

	/**
	 * Durations in milliseconds, compared against differences of Date.getTime values.
	 */
	private final static long SLIDE_TIME = 200;
	private final static long QUICK_SLIDE_TIME = 50;

	/**
	 * Held by the slide thread while it reorders _fragments and animates the two panels.
	 */
	private final Object _lock = new Object();
	private final JPanel _fragmentsCanvas;
	private final ArrayList<Component> _fragments;

	private boolean _isSlideInProgress = false;
		
	/**
	 * Puts an inner BorderLayout panel in the CENTER of the given canvas and gives it the canvas's
	 * current size, which addComponent then copies onto each registered panel.
	 */
	public FragmentManager(JPanel canvas) {
		_fragmentsCanvas = new JPanel(new BorderLayout());
		_fragments =  new ArrayList<>();
		
		canvas.add(_fragmentsCanvas, BorderLayout.CENTER);
		_fragmentsCanvas.setSize(canvas.getSize());
		_fragmentsCanvas.setLayout(new BorderLayout());
	}
	
	public void addComponent(Component component)
	{
        // Duplicates are ignored; index 0 of the list is treated as the panel on screen.
        if (!_fragments.contains(component)) {
            _fragments.add(component);

            if(_fragments.size() == 1){
                _fragmentsCanvas.add(component);
            }

            component.setSize(_fragmentsCanvas.getSize());
            component.setLocation(0,0);
        }
	}
	
	public void replace(MenuFragment menuFragment) {
		{
	        if (_fragmentsCanvas == null) return;
	        try {
	            _fragmentsCanvas.add(menuFragment, BorderLayout.CENTER);
	        } catch (Exception ignored) {
				Log.e(TAG, ignored);
	        }
	    }
	}

    public void slideRightTo(MenuFragment menuFragment, boolean quick) {
        slideTo(menuFragment, RIGHT, quick);
    }

    public void slideLeftTo(MenuFragment menuFragment, boolean quick) {
        slideTo(menuFragment, LEFT, quick);
    }

    private void slideTo(final MenuFragment menuFragment, int slideType, final boolean quick) {
        // The flag is set on the caller's thread before the worker starts, so a second call made
        // during the slide is refused with a beep.
        if (!_isSlideInProgress) {
			_isSlideInProgress = true;
            Thread thread = new Thread(() -> {
                // Fewer than two panels, or a target that was never added, ends the request and
                // clears the flag so later slides are not blocked.
                if(_fragments.size() < 2){
                    System.err.println("Not enough panels");
					_isSlideInProgress = false;
					return;
                } else if(_fragments.indexOf(menuFragment) == -1){
					_isSlideInProgress = false;
                    return;
                }

                synchronized (_lock){
                    // Moving the target to the front makes index 0 name the visible panel for the
                    // next slide; if the target is already at index 0, old and new are the same
                    // component.
                    Component componentOld = _fragments.get(0);
                    Component componentNew = _fragments.remove(_fragments.indexOf(menuFragment));
                    _fragments.add(0, componentNew);

                    slide(componentOld, componentNew, slideType, quick);
                }
				_isSlideInProgress = false;
            });
            thread.start();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    private void slide(Component oldComponent, Component newComponent, int slideType, boolean quick) {
        if  (oldComponent == null || newComponent == null) {
			return;
		}

        int oldComponentWidth = oldComponent.getWidth();
        Point oldComponentLocation = oldComponent.getLocation();
        // The new panel starts one full width off screen: on the right for LEFT, on the left for
        // RIGHT.
        Point newComponentLocation = new Point(0, 0);
        if (slideType == LEFT) {
			newComponentLocation.x = oldComponentWidth;
		}
        if (slideType == RIGHT) {
			newComponentLocation.x = -oldComponentWidth;
		}
        // Puts the new panel on the canvas at its start point and waits for that before the timed
        // loop begins.
        runOnUiThread(() -> {
            newComponent.setLocation(newComponentLocation);
            _fragmentsCanvas.add(newComponent);
            _fragmentsCanvas.revalidate();
        });

        long startTime = new Date().getTime();
        long now = new Date().getTime();
        long slideTime = quick ? QUICK_SLIDE_TIME :  SLIDE_TIME;

		// Each pass sets positions from elapsed time: with a 400 pixel width at 100 ms of a 200 ms
		// slide, percent is 0.5 and step is 200, so on a RIGHT slide the old panel goes to x=200
		// and the new one to x=-200.
		while (now - startTime < slideTime) {
			double percent = (double) (now - startTime) / slideTime;
			// Until a millisecond has passed the loop only rereads the clock, skipping a
			// zero-length move.
			if (percent == 0) {
				now = new Date().getTime();
				continue;
			}
			int step = (int) (oldComponentWidth * percent);
			switch (slideType) {
				case RIGHT:
					oldComponentLocation.x = step;
					newComponentLocation.x = -oldComponentWidth + step;
					break;
				case LEFT:
					oldComponentLocation.x = -step;
					newComponentLocation.x = oldComponentWidth - step;
					break;
			}
			runOnUiThread(() -> {
				oldComponent.setLocation(oldComponentLocation);
				newComponent.setLocation(newComponentLocation);
			});
			now = new Date().getTime();
		}
		// The loop stops before percent reaches 1, so the end positions are set here: the new
		// panel snaps to 0,0 and the old one is parked far to the left.
		runOnUiThread(() -> {
			oldComponent.setLocation(-10000, 0);
			newComponent.setLocation(0, 0);
		});
    }

    /**
     * Blocks the calling thread until the event thread has run the task; an interrupt is flagged
     * again on the thread and an exception thrown by the task is logged, so neither stops the
     * slide.
     */
    private static void runOnUiThread(Runnable runnable) {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Log.e(TAG, e);
        }
    }
}
