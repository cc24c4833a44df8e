package com.talnelia.ssa.managers;

import com.talnelia.ssa.lib.events.Handler;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class DialogManagerTest {

    @Test
    void twoWayDialogAnswersThroughThePressedButtonThenTheQueuedDialogShows() throws Exception {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Handler positive = new Handler(message -> answers.add("positive " + message.what));
        Handler negative = new Handler(message -> answers.add("negative " + message.what));
        Handler ok = new Handler(message -> answers.add("ok " + message.what));

        // Asked from a worker thread, as ServerRequestManager does
        Thread worker = new Thread(() -> {
            DialogManager.instance().showDialog("First", "first message", "Yes", "No", positive, negative);
            DialogManager.instance().showDialog("Second", "second message", "OK", ok);
        });
        worker.start();
        worker.join();

        JDialog first = waitForDialog("First");
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(findDialog("Second"), "the second dialog waits in the queue");

        click(first, "No");
        assertEquals("negative 0", answers.poll(5, TimeUnit.SECONDS));

        JDialog second = waitForDialog("Second");
        assertFalse(first.isVisible());

        click(second, "OK");
        assertEquals("ok 0", answers.poll(5, TimeUnit.SECONDS));
        assertNull(answers.poll(300, TimeUnit.MILLISECONDS), "the other button's handler is not called");
    }

    private static JDialog waitForDialog(String title) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        JDialog dialog = findDialog(title);
        while (dialog == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            dialog = findDialog(title);
        }
        assertNotNull(dialog, "dialog " + title + " is shown");
        return dialog;
    }

    private static JDialog findDialog(String title) throws Exception {
        AtomicReference<JDialog> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible() && title.equals(((JDialog) window).getTitle())) {
                    result.set((JDialog) window);
                }
            }
        });
        return result.get();
    }

    private static void click(JDialog dialog, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton button = findButton(dialog.getContentPane(), text);
            assertNotNull(button, "button " + text);
            button.doClick();
        });
    }

    private static AbstractButton findButton(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton button = findButton((Container) component, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
