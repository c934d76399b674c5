package unnamed;

import javax.microedition.m3g.Mesh;

/**
 * Static helpers: an integer square root, and SceneRenderer.loadMeshes without a checked exception.
 */
final class FixedMath
{
    /**
     * Same load as SceneRenderer.loadMeshes; a failure is rethrown as a RuntimeException.
     */
    static Mesh[] loadMeshes(String modelName)
    {
        try
        {
            return SceneRenderer.loadMeshes(modelName);
        } catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    static int sqrt(int x)
    {
        return (int) Math.sqrt(x);
    }
}
