/*
 * Renders the 3D race scene through M3G, plus a scrolling 2D band and recoloured textures. init
 * builds the shared backgrounds, camera, polygon and compositing modes; meshes are loaded from
 * resources into meshes or meshGrid; beginFrame binds the game's graphics and sets the camera, and
 * endFrame releases it, so render calls belong between them. Scenery is placed from the game's
 * sceneryPlacement, sceneryMesh and sceneryVariant tables, with transforms cached per object index
 * until disposeMeshes. init must run before any drawing or loadModel, and release drops what init
 * built.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class SceneRenderer {

    private GameScreen game;
	/**
	 * Indexed first by model (sceneryMesh) and then by variant (sceneryVariant) in renderObject;
	 * rows are filled by loadMeshAt.
	 */
	Mesh[][] meshGrid;
    /**
     * Lazily built per-object transform cache, sized by sceneryCount on first use and dropped by
     * disposeMeshes.
     */
    private Transform[] transforms;
    private Transform  tempTransform;
	Mesh      mesh;
    Mesh[]    meshes;
    /**
     * Shared by every applyTexture call: 0x4000 ints hold an image of at most 16384 pixels, e.g.
     * 128 by 128; a larger image makes getRGB throw, and applyTexture then returns the original.
     */
    static private int[] pixelBuffer = new int[0x4000];
    PolygonMode frontPolygonMode;
    PolygonMode backPolygonMode;
    private CompositingMode overlayMode;
    private CompositingMode noDepthMode;
    private CompositingMode blendSoftMode;
    CompositingMode spriteMode;
	CompositingMode opaqueMode;
    private CompositingMode blendMode;
    CompositingMode alphaTestMode;
    CompositingMode alphaBlendMode;
    CompositingMode alphaOverlayMode;
    private Background clearBackground;
    private Background skyBackground;
    public Graphics3D graphics3D;
    /**
     * Both ratios are set by updateProjection; setFov picks one of them.
     */
    private float aspect    = 1.0f;
    private float hudAspect  = 1.0f;
    private Camera camera;
    private float[] viewMatrix;
    /**
     * focalLength is the horizontal focal length in pixels for currentFov; drawFloor uses it to
     * move the horizon.
     */
    private float currentFov;
    private float focalLength;
    float[] scratchMatrix;
    private VertexArray uvArray;
    private short[] uvData;
    private VertexArray positionArray;
    private VertexBuffer vertexBuffer;
    private int[] stripLengths;

    public SceneRenderer(GameScreen game)
    {
        new Transform();
        this.game     = game;
    }

    final void init()
    {
        // game.renderer must already refer to this instance: graphics3D, skyBackground, camera and
        // the modes are stored through it while other fields are set on this.
        game.renderer.graphics3D = Graphics3D.getInstance();
        // Clears only the depth buffer, so colour already in the bound target survives the clear
        // in beginFrame.
        clearBackground = new Background();
        clearBackground.setColor(0x577994);
        clearBackground.setColorClearEnable(false);
        clearBackground.setDepthClearEnable(true);
        game.renderer.skyBackground = new Background();
        game.renderer.skyBackground.setColor(0x4D4345);
        game.renderer.skyBackground.setColorClearEnable(true);
        game.renderer.skyBackground.setDepthClearEnable(false);
        game.renderer.camera = new Camera();
        SceneRenderer renderer = game.renderer;
        renderer.frontPolygonMode = new PolygonMode();
        renderer.backPolygonMode  = new PolygonMode();
        renderer.opaqueMode       = new CompositingMode();
        renderer.blendMode        = new CompositingMode();
        renderer.alphaTestMode    = new CompositingMode();
        renderer.noDepthMode      = new CompositingMode();
        renderer.overlayMode      = new CompositingMode();
        renderer.alphaBlendMode     = new CompositingMode();
        renderer.alphaOverlayMode    = new CompositingMode();
        renderer.blendSoftMode    = new CompositingMode();
        renderer.spriteMode       = new CompositingMode();

        // Both polygon modes cull back faces (160 is PolygonMode.CULL_BACK) with flat shading (164
        // is SHADE_FLAT); they differ only in perspective correction.
        renderer.backPolygonMode.setPerspectiveCorrectionEnable(false);
        renderer.backPolygonMode.setCulling(160);
        renderer.backPolygonMode.setShading(164);
        renderer.frontPolygonMode.setPerspectiveCorrectionEnable(true);
        renderer.frontPolygonMode.setCulling(160);
        renderer.frontPolygonMode.setShading(164);
        // Blending 65 is CompositingMode.ALPHA_ADD and 64 is ALPHA; modes that never call
        // setBlending keep the default REPLACE.
        renderer.overlayMode.setDepthTestEnable(false);
        renderer.overlayMode.setDepthWriteEnable(false);
        renderer.overlayMode.setAlphaWriteEnable(false);
        renderer.blendSoftMode.setDepthTestEnable(true);
        renderer.blendSoftMode.setDepthWriteEnable(false);
        renderer.blendSoftMode.setBlending(65);
        renderer.blendSoftMode.setAlphaWriteEnable(false);
        renderer.spriteMode.setDepthTestEnable(false);
        renderer.spriteMode.setDepthWriteEnable(false);
        renderer.spriteMode.setBlending(65);
        renderer.spriteMode.setAlphaWriteEnable(false);
        renderer.alphaBlendMode.setDepthTestEnable(true);
        renderer.alphaBlendMode.setDepthWriteEnable(false);
        renderer.alphaBlendMode.setBlending(64);
        renderer.alphaBlendMode.setAlphaWriteEnable(false);
        // Depth test off with depth write on: this mode draws over everything yet still writes
        // depth, so later depth-tested geometry behind it is hidden. noDepthMode below works the
        // same without blending.
        renderer.alphaOverlayMode.setDepthTestEnable(false);
        renderer.alphaOverlayMode.setDepthWriteEnable(true);
        renderer.alphaOverlayMode.setBlending(64);
        renderer.alphaOverlayMode.setAlphaWriteEnable(false);
        renderer.blendMode.setDepthTestEnable(true);
        renderer.blendMode.setDepthWriteEnable(true);
        renderer.blendMode.setBlending(65);
        renderer.blendMode.setAlphaWriteEnable(false);
        renderer.opaqueMode.setDepthTestEnable(true);
        renderer.opaqueMode.setDepthWriteEnable(true);
        renderer.opaqueMode.setAlphaWriteEnable(false);
        // With a threshold of 1.0 only fragments of full alpha pass the alpha test.
        renderer.alphaTestMode.setAlphaThreshold(1.0f);
        renderer.alphaTestMode.setAlphaWriteEnable(false);
        renderer.noDepthMode.setDepthTestEnable(false);
        renderer.noDepthMode.setDepthWriteEnable(true);
        renderer.noDepthMode.setAlphaWriteEnable(false);

        new Transform();
        new Transform();
        tempTransform = new Transform();
        scratchMatrix  = new float[16];
        new Transform();
        new Transform();
        viewMatrix  = new float[16];
        new Appearance();
        vertexBuffer = new VertexBuffer();
        // Corner coordinates in 512ths, scaled by 1/512 below to (1,0), (0,0), (1,1), (0,1): the
        // vertex order of a four-vertex triangle strip.
        uvData = new short[8];
        uvData[0] = 512;
        uvData[1] = 0;
        uvData[2] = 0;
        uvData[3] = 0;
        uvData[4] = 512;
        uvData[5] = 512;
        uvData[6] = 0;
        uvData[7] = 512;
        uvArray = new VertexArray(4, 2, 2);
        uvArray.set(0, 4, uvData);
        vertexBuffer.setTexCoords(0, uvArray, 1F / 512F, null);
        // Four vertices of three 16-bit components, scaled by 1/32; init sets no position values.
        positionArray = new VertexArray(4, 3, 2);
        vertexBuffer.setPositions(positionArray, 0.03125F, null);
        // One strip of four vertices, which makes two triangles.
        stripLengths = new int[1];
        stripLengths[0] = 4;
        new TriangleStripArray(0, stripLengths);
    }

    final void release()
    {
        // graphics3D, meshes, meshGrid and vertexBuffer are kept; init must run again before
        // beginFrame or loadModel.
        frontPolygonMode = null;
        backPolygonMode = null;
        opaqueMode = null;
        blendMode = null;
        alphaTestMode = null;
        noDepthMode = null;
        overlayMode = null;
        alphaBlendMode = null;
        alphaOverlayMode = null;
        blendSoftMode = null;
        spriteMode = null;
        scratchMatrix = null;
        tempTransform = null;
        viewMatrix = null;
        clearBackground = null;
        game.renderer.skyBackground = null;
        game.renderer.camera = null;
    }

    // Returns x * (1 / sqrt(x)) using the bit-trick estimate, i.e. an approximation of sqrt(x)
    static float fastSqrt(float x)
    {
        // One Newton step on the 1/sqrt estimate, then multiplied by x. For x = 4 the estimate is
        // close to 0.5, so the result is close to 2; for x = 0 the product is 0.
        int i = Float.floatToIntBits(x);
        i = 0x5f3759df - (i>>1);
        float y = Float.intBitsToFloat(i);
        y = y*(1.5f - x*0.5f*y*y);
        return y*x;
    }

    final void updateProjection()
    {
        // The HUD ratio leaves out the 29-pixel top bar and 14-pixel bottom bar that drawFloor
        // also uses. For a 240 by 320 screen: hudAspect = 240 / 277, about 0.866, and aspect =
        // 0.75. Needs init for the camera.
        hudAspect  = (float)game.screenWidth / (float)(game.screenHeight - 29 - 14);
        aspect    = (float)game.screenWidth / (float)game.screenHeight;
        game.renderer.camera.setPerspective(80.0F, aspect, 0.5F, 400.0F);
        // Zeroing currentFov forces the next setFov to recompute focalLength.
        currentFov = 0.0f;
        focalLength = 0.0f;
    }

    final void disposeMeshes()
    {
        // Nulls every inner entry so the meshes can be collected; meshGrid must be reassigned
        // before loadMeshAt or renderObject runs again.
        if(meshGrid != null)
        {
            for(int i = 0; i  < meshGrid.length; i++)
            {
                for(int j = 0; j < meshGrid[i].length; j++)
                    meshGrid[i][j] = null;
                meshGrid[i] = null;
            }
            meshGrid = null;
        }
        // Dropping the cache makes renderObject rebuild each transform from the current
        // sceneryPlacement.
        if (transforms != null)
        {
            for (int i = 0; i < transforms.length; i++)
                transforms[i] = null;
            transforms = null;
        }
    }

	/**
	 * meshGrid must hold at least index + 1 rows. Returns true whenever it returns; load failures
	 * leave as exceptions.
	 */
	final boolean loadMeshAt(String modelName, int index) throws Exception
    {
		meshGrid[index] = SceneRenderer.loadMeshes(modelName);
		System.gc();
		return true;
	}
    
    final void loadModel(String modelName) throws Exception
    {
        // Requires init, since the modes set below are created there. Each mesh must have an
        // appearance at submesh 0; only that appearance is changed.
        meshes = SceneRenderer.loadMeshes(modelName);
        if(meshes != null){
            for(int i = 0; i < meshes.length; i++){
                Appearance appearance = meshes[i].getAppearance(0);
                appearance.setCompositingMode(opaqueMode);
                appearance.setPolygonMode(frontPolygonMode);
            }
        }
    }

    static Mesh[] loadMeshes(String modelName) throws Exception
    {
        System.out.println((new StringBuffer()).append("modelName: ").append(modelName).toString());
        int numberOfMeshes = 0;
        Object3D[] objects = null;
        // Resources are looked up at the root, e.g. "car.m3g" becomes "/car.m3g".
        String path = (new StringBuffer()).append("/").append(modelName).toString();
        boolean done = false;
        int tries = 0;
        // Retry the load, giving up after the fourth failure
        while (!done){
            try{
	            objects = Loader.load(path);
	            done = true;
	        } catch (Exception e) {
	            tries++;
				if(tries > 3) throw e;
	        }
        }
        // Two passes: count the meshes to size the array, then copy them. Other object types are
        // dropped, e.g. a load of [World, Mesh, Mesh] gives two meshes; with none the result is
        // empty, not null.
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Mesh)
                numberOfMeshes++;
        Mesh[] result = new Mesh[numberOfMeshes];
        numberOfMeshes = 0;
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Mesh)
            {
                result[numberOfMeshes++] = (Mesh)objects[i];
                objects[i] = null;
            }
        System.gc();
        return result;
    }

    static Image loadImage(String imageName)
    {
		Image image = null;
        try
        {
            // Returns null unless ".png" occurs after the first character: "a.png" loads, ".png"
            // or "a.jpg" give null. Creation failures also give null.
            int extension = imageName.indexOf(".png");
            if ((!(extension > 0)))
            {
              return null;
            }
            image = Image.createImage((new StringBuffer()).append("/").append(imageName).toString());
        } catch (Exception e) { }
        return image;
    }

    /**
     * Recolours a grid image. Each pixel's green value indexes one of eight 256-entry palettes,
     * chosen by the matching pixel of textureName. Any exception returns whatever image holds at
     * that moment: the original until its pixels are read, then null until the texture is loaded,
     * then the texture.
     */
    final Image applyTexture(Image originalImage, String textureName, int dataIndex, boolean keepAlpha)
    {
        Image image = originalImage;
        try
        {
        	int imageWidth      = image.getWidth();
            int imageHeight     = image.getHeight();
            int pixelWidth      = imageWidth;
            int paletteSize       = 256;
            int paletteCount       = 8;
            int[] pixels        = pixelBuffer;
            image.getRGB(pixels, 0, pixelWidth, 0, 0, imageWidth, imageHeight);
            image = null;
            System.gc();
            int color    = 0;
            int[][] palette = new int[paletteCount][paletteSize];
            int blockOffset     = 0;
            // data[dataIndex] is the byte offset into the chunk, and the low 16 bits of
            // data[dataIndex + 1] index another data entry whose high 16 bits pick the chunk in
            // chunks.
            game.acquireData(dataIndex);
            short entryIndex = (short)(game.data[dataIndex + 1] & 0xffff);
            short chunkIndex  = (short)(game.data[entryIndex] >> 16);
            blockOffset = game.data[dataIndex];
            byte[] values = game.chunks[chunkIndex];
            int pos = blockOffset;
            // The mask is read from bit 7 down: bit 7 describes palette 0, and the shift at the
            // loop's end moves the next bit up. Each set bit is followed by a point count byte and
            // that many 4-byte points.
            int paletteMask = values[pos] & 0xff;
            pos++;
            // Each set bit of the mask defines a gradient palette built from (x, r, g, b) control points
            for (int index = 0; index < paletteCount; index++)
            {
                if ((paletteMask & 0x80) != 0)
                {
                    int pointCount  = values[pos];
                    pos++;
                    // Each pair of neighbouring points fills indices from the first x up to one
                    // below the next x by linear steps. Example: points (0,0,0,0) and
                    // (255,255,0,0) give deltaR = 1, so red runs 0 to 254, and entry 255 then gets
                    // the last point's 255. Equal x values give an infinite step but no loop pass.
                    // Entries before the first point's x or between the last point's x and 255
                    // stay 0.
                    for (int start = 0; start < pointCount - 1; start++)
                    {
                        int startX = values[(start << 2) + pos] & 0xff;
                        int startR = values[(start << 2) + pos + 1] & 0xff;
                        int startG = values[(start << 2) + pos + 2] & 0xff;
                        int startB = values[(start << 2) + pos + 3] & 0xff;
                        int endX = values[(start + 1 << 2) + pos] & 0xff;
                        int endR = values[(start + 1 << 2) + pos + 1] & 0xff;
                        int endG = values[(start + 1 << 2) + pos + 2] & 0xff;
                        int endB = values[(start + 1 << 2) + pos + 3] & 0xff;
                        float deltaR = (float)(endR - startR) / (float)(endX - startX);
                        float deltaG = (float)(endG - startG) / (float)(endX - startX);
                        float deltaB = (float)(endB - startB) / (float)(endX - startX);
                        float r = startR;
                        float g = startG;
                        float b = startB;
                        for (int i = startX; i < endX; i++)
                        {
                            palette[index][i] = 0xff000000 + (((int)r & 0xff) << 16) + (((int)g & 0xff) << 8) + ((int)b & 0xff);
                            r += deltaR;
                            g += deltaG;
                            b += deltaB;
                        }
                    }
                    int r = values[((pointCount - 1) << 2) + 1 + pos] & 0xff;
                    int g = values[((pointCount - 1) << 2) + 2 + pos] & 0xff;
                    int b = values[((pointCount - 1) << 2) + 3 + pos] & 0xff;
                    palette[index][255] = 0xff000000 + ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
                    pos += pointCount * 4;
                }
                else
                {
                    // Palettes whose mask bit is clear are filled with one fixed opaque colour.
                    for (int j = 0; j < 256; j++)
                        palette[index][j] = 0xfffe00ff;

                }
                paletteMask <<= 1;
            }
            // The texture must be at least as wide and tall as the grid image, since it is read
            // row by row at the same size.
            image = Image.createImage((new StringBuffer()).append("/").append(textureName).toString());
            System.gc();
            int[] textureRow = new int[pixelWidth];
            for (int y = 0; y < imageHeight; y++)
            {
                image.getRGB(textureRow, 0, imageWidth, 0, y, pixelWidth, 1);
                for (int x = 0; x < pixelWidth; x++)
                {
                    color = pixels[x + pixelWidth * y];
                    int red   = color >> 16 & 0xff;
                    int green = color >> 8  & 0xff;
                    int blue  = color & 0xff;
                    // With keepAlpha set, pixels with any red or blue are left as they are; only
                    // pixels with green alone are recoloured. Without it every pixel is
                    // recoloured.
                    if (((red != 0) || (blue != 0)) && (keepAlpha))
                        continue;
                    int r = textureRow[x] >> 16 & 0xff;
                    int g = textureRow[x] >> 8  & 0xff;
                    int b = textureRow[x] & 0xff;
                    // The top bit of each texture channel gives palette type + bit1 + 2 * bit2 + 3
                    // * bit3, where type is 1 when two or more bits are set. Example: texture
                    // (200, 50, 200) gives bits 1, 0, 1, type 1 and palette 1 + 1 + 0 + 3 = 5; all
                    // three bits give 7, the last of the eight. The grid pixel's green picks the
                    // entry.
                    int bit1 = r >> 7;
                    int bit2 = g >> 7;
                    int bit3 = b >> 7;
                    int type = 0;
                    int bitSum = bit1 + bit2 + bit3;
                    if ((bitSum >= 2))
                        type = 1;
                    pixels[x + pixelWidth * y] = palette[type + (bit1 + (bit2 << 1) + (bit3 << 1) + bit3)][green];
                }
            }
            // processAlpha is false, so the result is opaque.
            image = Image.createRGBImage(pixels, imageWidth, imageHeight, false);
            System.gc();
        } catch (Exception e)
        {
        }
        return image;
    }

    final void beginFrame()
    {
        // Binds with a depth buffer; endFrame must follow before the target is bound again.
        game.renderer.graphics3D.bindTarget(game.graphics, true, 0);
        game.renderer.graphics3D.clear(clearBackground);
        game.renderer.graphics3D.setCamera(game.renderer.camera, game.cameraTransform);
    }

    final void endFrame()
    {
        game.renderer.graphics3D.releaseTarget();
    }

    final void drawFloor()
    {
        int spriteIndex = game.race.bgSprite;
        int width = game.getSpriteWidth(spriteIndex), height = game.getSpriteHeight(spriteIndex);
        // Multiplication binds before the shift. Example: yaw 0x10000 and a 64-pixel sprite give
        // 256 * 640 >> 16 = 2 pixels of scroll.
        int scrollX = (game.cameraYaw >> 8) * (width * 10) >> 16;
        int startY = 29;
        int bottomBarHeight = 14;
        // Midpoint of the 3D area between the bars, e.g. 320 high gives (277 >> 1) + 29 = 167.
        int centerY = (game.screenHeight - startY - bottomBarHeight >> 1) + startY;
        game.cameraTransform.get(viewMatrix);
        // Entries 5 and 6 are row 1, columns 1 and 2 of the row-major camera matrix. When entry 5
        // is 0, y works out to -height, so the band is drawn wholly above the screen.
        if (viewMatrix[5] == 0f) centerY = -game.race.bgOffset;
        else {
            int fy = (int) (focalLength * viewMatrix[6] / viewMatrix[5]);
            centerY = centerY - fy;
        }
        int y = centerY - height + game.race.bgOffset;
        // The sprite width must be nonzero. The loop moves a positive remainder into (-width, 0],
        // so tiling starts at or left of the edge: remainder 6 with width 64 starts at -58 and
        // draws at -58, 6, 70 and onward.
        int startX = scrollX % width;
        while (startX > 0) startX -= width;
        for (int x = startX; x < game.screenWidth; x += width)
            game.drawSprite(spriteIndex, x, y);
        // Fills rows between the top bar and the band's top with the background colour.
        if (y > startY)
            game.fillRect(0, startY, game.screenWidth, y - startY, game.race.bgColor);
    }

    final void animateTexCoords()
    {
        float[] scaleBias    = new float[3];
        float[] bias = new float[2];
        for (int i = 0; i < game.uvScrollCount; i++)
        {
            // Example for mode 0, direction 0, speed 2, period 300 at time 1000: 1000 % 300 = 100,
            // scroll 200, offsetU 200. Mode 1 quantises: with scale 1 << 20 the shift gives scroll
            // / 16 rounded down, then times the step.
            short index = game.uvScrollParams[i];
            int offsetU = 0, offsetV = 0;
            // uvScrollPeriod[index] must be nonzero. Parameters come from uvScrollParams[i], while
            // the buffer is taken by loop position i.
            int scroll = game.uvScrollSpeed[index] * (game.screenTime % game.uvScrollPeriod[index]);
            // uvScrollDirection picks +U, -U, +V or -V. Any other value in either switch leaves the
            // offset 0.
            switch (game.uvScrollMode[index])
            {
                case 0:
                    switch (game.uvScrollDirection[index])
                    {
                        case 0: offsetU =  scroll; break;
                        case 1: offsetU = -scroll; break;
                        case 2: offsetV =  scroll; break;
                        case 3: offsetV = -scroll; break;
                    }
                    break;
                case 1:
                    switch (game.uvScrollDirection[index])
                    {
                        case 0: offsetU =  ((scroll * game.uvScrollScale[index]) >> 24) * game.uvScrollStep[index]; break;
                        case 1: offsetU = -((scroll * game.uvScrollScale[index]) >> 24) * game.uvScrollStep[index]; break;
                        case 2: offsetV =  ((scroll * game.uvScrollScale[index]) >> 24) * game.uvScrollStep[index]; break;
                        case 3: offsetV = -((scroll * game.uvScrollScale[index]) >> 24) * game.uvScrollStep[index]; break;
                    }
                    break;
            }
            // The factors are 1/512 and 1/128, so the bias is offset / 65536: 200 becomes about
            // 0.00305.
            bias[0] = offsetU * 0.001953125F * 0.0078125f;
            bias[1] = offsetV * 0.001953125F * 0.0078125f;
            // Reads the current scale into scaleBias[0] and reapplies it, replacing only the bias.
            VertexArray texCoords = game.uvScrollBuffers[i].getTexCoords(0, scaleBias);
            game.uvScrollBuffers[i].setTexCoords(0, texCoords, scaleBias[0], bias);
        }
    }

    /**
     * Walks the current visible list in order and renders each entry whose flags share a bit with
     * visibleMask.
     */
    final void drawVisible()
    {
        //** Render the objects **//
        game.drawnCount = 0;
        // Stops early once maxDrawn objects have been drawn.
        for (int i = 0; i < game.visibleLists[game.visibleListIndex].length && game.drawnCount < game.maxDrawn; i++)
        {
            int object = game.visibleLists[game.visibleListIndex][i];
            // High 16 bits are the object row, low 16 bits are flags tested against visibleMask.
            int row = (object >> 16) & 0xffff;
            int flags = object & 0xffff;
            //** Render only objects whose flags match the mask **//
            if ((flags & game.visibleMask) != 0)
            {
                game.renderer.renderObject(row);
                game.drawnCount++;
            }
        }
    }

    /**
     * stageObjects holds pairs of (tier, object row); only pairs whose tier equals the current
     * raceInTier are considered.
     */
    final void drawNearby()
    {
        int playerX = game.cars[0].posX;
        int playerY = game.cars[0].posY;
        int playerZ = game.cars[0].posZ;
        for (int i = 0; i < game.stageObjectCount; i++)
        {
            if (game.race.raceInTier == game.stageObjects[(i << 1)])
            {
                //** Render the object in the same stage
                //   and within a certain range of the player **//
                int row = game.stageObjects[(i << 1) + 1] << 2;
                // sceneryPlacement holds 4 ints per object. Player z is compared with the second
                // entry, player y with the third.
                int distance = Math.abs(playerX - game.sceneryPlacement[row++])
                             + Math.abs(playerZ - game.sceneryPlacement[row++])
                             + Math.abs(playerY - game.sceneryPlacement[row++]);
                // The threshold 40000 bounds a sum of absolute differences, not a squared
                // distance: offsets of 20000, 10000 and 5000 give 35000 and the object is drawn.
                if (distance < 200 * 200)
                    game.renderer.renderObject(game.stageObjects[(i << 1) + 1]);
            }
        }
    }

    /**
     * Same range test as drawNearby over nearObjects, without the tier filter.
     */
    final void drawNearbyList()
    {
        int playerX = game.cars[0].posX;
        int playerY = game.cars[0].posY;
        int playerZ = game.cars[0].posZ;
        for (int i = 0; i < game.nearObjectCount; i++)
        {
            //** Render the object within a certain range of the player **//
            int row = game.nearObjects[i] << 2;
            int distance = Math.abs(playerX - game.sceneryPlacement[row++])
                         + Math.abs(playerZ - game.sceneryPlacement[row++])
                         + Math.abs(playerY - game.sceneryPlacement[row++]);
            if (distance < 200 * 200)
                game.renderer.renderObject(game.nearObjects[i]);
        }
    }

    final void drawSprite(Sprite3D sprite3D, int spriteIndex)
    {
        // Blocks with cameraDistance of 25000 or more are never drawn.
        if (game.cars[spriteIndex].cameraDistance >= 250 * 100) return;
        // The car's posZ becomes the sprite's vertical axis and posY its depth, matching
        // renderObject's placement axes.
        int spriteX = game.cars[spriteIndex].posX;
        int spriteY = game.cars[spriteIndex].posZ;
        int spriteZ = game.cars[spriteIndex].posY;
        int playerX = game.cars[0].posX;
        int playerY = game.cars[0].posY;
        //** Raise the sprite by the squared distance to the player **//
        int distance = Math.abs(spriteX - playerX) + Math.abs(spriteZ - playerY) >> 8;
        distance *= distance;
        distance /= 4;
        int ypos = 610 + distance;
        // tempTransform is shared scratch state, rebuilt from identity on each call.
        tempTransform.setIdentity();
        tempTransform.postTranslate(spriteX * 0.00390625f, (spriteY + ypos) * 0.00390625f, spriteZ * 0.00390625f);
        graphics3D.render(sprite3D, tempTransform);
    }

    final void update(int elapsed, int time, int tiles)
    {
    }

    final void renderMesh(Mesh[] meshes, Transform trans, int index)
    {
		// index must be within meshes; the transform is passed as is.
		game.renderer.graphics3D.render(meshes[index], trans);
    }

    private void renderObject(int index)
    {
        //** Prepare for rendering **//
        short modelIndex = game.sceneryMesh[index];
        short meshIndex     = game.sceneryVariant[index];
        
        /** Cache **/
        if(transforms == null) transforms = new Transform[game.sceneryCount];
        // Each transform is built once per object index and reused. Later changes to
        // sceneryPlacement are seen only after disposeMeshes. index must be below sceneryCount.
        if(transforms[index] == null)
        {
	        //** Adjust the Transform to the world position/rotation **//
	        SceneRenderer renderer = game.renderer;
	        // Four ints per object: x, y, z and angle, with positions scaled by 1/256 like the
	        // sprites.
	        int ox  = renderer.game.sceneryPlacement[index << 2];
	        int oy  = renderer.game.sceneryPlacement[(index << 2) + 1];
	        int oz  = renderer.game.sceneryPlacement[(index << 2) + 2];
	        int angle = renderer.game.sceneryPlacement[(index << 2) + 3];
	        renderer.transforms[index] = new Transform();
	        renderer.transforms[index].setIdentity();
	        renderer.transforms[index].postTranslate(ox * 0.00390625f, oy * 0.00390625f, oz * 0.00390625f);
	        // 2^24 angle units per full turn
	        renderer.transforms[index].postRotate(angle * 2.1457672e-05f, 0, 1, 0);
	    }
        // The mesh is chosen by sceneryMesh and sceneryVariant of the object.
        game.renderer.graphics3D.render(meshGrid[modelIndex][meshIndex], transforms[index]);
    }

    /**
     * The viewport is always placed at 0,0. Only the width and height are applied.
     */
    final void setViewport(int x, int y, int width, int height)
    {
        game.renderer.graphics3D.setViewport(0, 0, width, height);
    }

    final void setFov(float fov)
    {
        if (currentFov != fov)
        {
            currentFov = fov;
            // 0.008726646 is pi / 360, so this is tan of half the angle in degrees. Example: 240
            // pixels wide at fov 90 gives tan 45 = 1 and focalLength 120.
            float tanHalfFov = (float)Math.tan(fov * 0.008726646f);
            focalLength = (game.screenWidth >> 1) / tanHalfFov;
        }
        // State flag 0x2000 selects the aspect that excludes the top and bottom bars.
        if ((game.stateFlags & 0x2000) != 0)
        {
            game.renderer.camera.setPerspective(fov, hudAspect, 0.5f, 400f);
        } else
        {
            game.renderer.camera.setPerspective(fov, aspect, 0.5f, 400f);
        }
    }
}
