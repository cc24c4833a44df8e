/*
 * Holds what graph view managers share: the settings manager, the font label manager and the
 * shapes renderer. Subclasses read these fields while updating, so init must run before any
 * subclass method that uses them, because until then the fields are null.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers;

import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IFontLabelManager;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IGLShapesRenderer;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.interfaces.IGraphViewManager;
import com.talnelia.ssa.lib.managers.SettingsManager;

abstract class BaseGraphViewManager implements IGraphViewManager
{
    protected SettingsManager _settingsManager;
    IFontLabelManager _fontLabelManager;
    IGLShapesRenderer _glShapesRenderer;

    /**
     * Each call replaces all three dependencies at once.
     */
    public void init(SettingsManager settingsManager, IFontLabelManager fontLabelManager, IGLShapesRenderer glShapesRenderer)
    {
        _settingsManager = settingsManager;
        _fontLabelManager = fontLabelManager;
        _glShapesRenderer = glShapesRenderer;
    }
}
