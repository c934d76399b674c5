/*
 * Stand-in for the JSR-184 (M3G) class javax.microedition.m3g.Node, written for this game.
 * It draws nothing.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
}
