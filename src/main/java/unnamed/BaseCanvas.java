package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The lcdui Canvas under the touch layer. TouchArea overrides its pointer methods.
 */
public abstract class BaseCanvas extends Canvas
{
}
