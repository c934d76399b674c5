/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Object3D, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D
{
}
