/*
 * Abstract base canvas that adds nothing to the FullCanvas it extends.
 */
package com.pellevel.ui;

import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas {
}
