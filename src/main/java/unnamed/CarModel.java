/*
 * Loads and draws one car: the selected car entry, its body and part textures, and the steer, spin
 * and height values that place its wheels. setModel must run before render, because render reads
 * carInfo and carState, which stay null until a model is chosen. setModel looks up the car state
 * and body data in the shared CarData, then builds the body texture (masked or plain), per-part
 * textures, wheel textures and a smoke appearance. render draws the body at the current LOD,
 * optionally the base mesh, and then each present part at its slot offsets. Slots 0 and 1 are
 * turned by steerAngle, and slots 0 to 3 are spun by wheelSpin.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class CarModel {
    public GameScreen game;
    public CarData carData;
    public CarState carState;
    public CarMeshData carInfo;
    public Transform partTransform;
    /**
     * Index into carInfo.meshes for the body mesh that render always draws; meshes[0] also carries
     * the body texture and is drawn again when drawBase is set.
     */
    public int carLod;
    /**
     * Starts at -1 so the first setModel call always loads. It also indexes the CarData mask, nos
     * and code tables.
     */
    public int carIndex;
    /**
     * Steer turn applied to slots 0 and 1 in render; after the shift by 7, a value of 1024 gives
     * 2.8125 degrees about Y.
     */
    public int steerAngle;
    public int wheelSpin;
    public int flameFrame;
    public int lastIndex;
    private SceneRenderer textureLoader;
    private Texture2D bodyTexture;
    /**
     * One texture per mesh part. An entry stays null unless that part uses compositing 1 and is
     * present on this car.
     */
    private Texture2D[] wheelTextures;
    private Appearance smokeAppearance;
    private CompositingMode compositing;
    private Appearance appearance;
    private VertexArray vertices;
    private VertexBuffer vertexBuffer;
    private int[] stripLengths;
    private short[] positions;
    /**
     * Vertical offsets for slots 0 to 3 in 1/256 units, added in render before the wheel
     * rotations; for example 128 lifts a wheel by 0.5.
     */
    short[] wheelOffsets;

    /**
     * Half-length from the body data, or 540 while no model has been set.
     */
    public final int getLength() {
        if (this.carInfo != null) {
            return this.carInfo.halfLength;
        }
        return 540;
    }

    /**
     * Half-width from the body data, or 250 while no model has been set.
     */
    public final int getWidth() {
        if (this.carInfo != null) {
            return this.carInfo.halfWidth;
        }
        return 250;
    }

    /**
     * Resets carLod to 1 whatever state is passed.
     */
    public final void setLoaded(int state) {
        GameScreen.assertCondition(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappearance.hpp", 66, this.game);
        this.carLod = 1;
    }

    public final void setModel(int index) {
        // Index 60 is remapped to 33 before the random and range handling below.
        if (index == 60) {
            index = 33;
        }
        // With -1, the index comes from nextRandom() reduced modulo the state count. For example,
        // with 10 states a value of -23 gives 3.
        if (index == -1) {
            index = Math.abs(this.game.nextRandom()) % this.carData.getCarCount();
        }
        // Textures are rebuilt only when the selection changes, so picking the current car again
        // keeps everything as is.
        if (this.carIndex == index) {
            return;
        }
        GameScreen.assertCondition(index >= 0 && index < this.carData.getCarCount(), "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappearance.hpp", 87, this.game);
        this.carIndex = index;
        this.carState = this.carData.getCar(index);
        this.carInfo = this.carData.getBody(this.carState.bodyIndex);
        // The old body and part textures are dropped before the new ones are created.
        if (this.bodyTexture != null) {
            this.bodyTexture = null;
        }
        for (int i = 0; i < this.carData.getMeshPartCount(); ++i) {
            if (this.wheelTextures[i] != null) {
                this.wheelTextures[i] = null;
            }
        }
        this.smokeAppearance = null;
        // A car with a mask file and a code other than -1 gets its body texture built through the
        // renderer's applyTexture. Otherwise the plain texture image is loaded directly.
        if (CarData.maskFiles[this.carIndex] != null && CarData.maskCodes[this.carIndex] != -1) {
            this.bodyTexture = this.loadTexture(CarData.textureFiles[this.carInfo.typeIndex], CarData.maskFiles[this.carIndex], CarData.maskCodes[this.carIndex]);
        } else {
            try {
                // If loading throws, bodyTexture stays null (it was cleared above), and render
                // will then install null on the body appearance.
                this.bodyTexture = new Texture2D(new Image2D(99, Image.createImage(new StringBuffer().append("/").append(CarData.textureFiles[this.carInfo.typeIndex]).toString())));
                this.bodyTexture.setFiltering(208, 210);
                this.bodyTexture.setWrapping(241, 241);
                this.bodyTexture.setBlending(228);
            } catch (Exception ex) {
            }
            System.gc();
        }
        for (int i = 0; i < this.carData.getMeshPartCount(); ++i) {
            final WheelPart part = this.carData.getMeshPart(i);
            // Parts with compositing 1 get a texture masked with the car's mask code. render later
            // installs it from wheelTextures.
            if (part.compositing == 1 && this.carState.partIndices[i] != 255) {
                this.wheelTextures[i] = this.loadMaskedTexture(CarData.partImageFiles[i], "mask_nos_plain_0.png", CarData.maskCodes[this.carIndex], true);
            }
            // Compositing-0 wheel parts get their texture set straight into the mesh appearance
            // here instead of in wheelTextures, so render does not touch them.
            if (CarData.partMeshFiles[part.typeIndex] == "wheels.m3g" && part.compositing == 0 && this.carState.partIndices[i] != 255) {
                final Appearance appearance = part.meshes[this.carState.partIndices[i]].getAppearance(0);
                Image2D image2D = null;
                Texture2D texture2D = null;
                String filename = null;
                // partIndices 0 to 6 map to wheel_01.png to wheel_07.png; for example, 4 selects
                // wheel_05.png.
                switch (this.carState.partIndices[i]) {
                    case 0: {
                        filename = "wheel_01.png";
                        break;
                    }
                    case 1: {
                        filename = "wheel_02.png";
                        break;
                    }
                    case 2: {
                        filename = "wheel_03.png";
                        break;
                    }
                    case 3: {
                        filename = "wheel_04.png";
                        break;
                    }
                    case 4: {
                        filename = "wheel_05.png";
                        break;
                    }
                    case 5: {
                        filename = "wheel_06.png";
                        break;
                    }
                    case 6: {
                        filename = "wheel_07.png";
                        break;
                    }
                    // Any other index only prints a message, and the mesh keeps whatever texture
                    // it already had.
                    default: {
                        System.out.println(new StringBuffer().append("ERROR: Unknown wheel mesh index: ").append(this.carState.partIndices[i]).toString());
                        break;
                    }
                }
                if (filename != null) {
                    image2D = new Image2D(100, SceneRenderer.loadImage(filename));
                    texture2D = new Texture2D(image2D);
                    texture2D.setFiltering(208, 210);
                    texture2D.setWrapping(241, 241);
                    texture2D.setBlending(228);
                    appearance.setTexture(0, texture2D);
                }
            }
        }
        // smokeAppearance was set to null above, so this block runs on every model change.
        if (this.smokeAppearance == null) {
            this.smokeAppearance = new Appearance();
            // The smoke texture uses the car's nos file and code, with applyMask false.
            this.smokeAppearance.setTexture(0, this.loadMaskedTexture("smoke.png", CarData.nosFiles[this.carIndex], CarData.nosCodes[this.carIndex], false));
            this.smokeAppearance.setCompositingMode(this.game.renderer.spriteMode);
        }
    }

    /**
     * Reads carData and the renderer from the game, so game.menus and game.renderer must already
     * exist.
     */
    public CarModel(final GameScreen game) {
        this.textureLoader = null;
        this.bodyTexture = null;
        this.wheelTextures = null;
        this.smokeAppearance = null;
        this.compositing = new CompositingMode();
        this.appearance = new Appearance();
        this.vertices = new VertexArray(4, 3, 2);
        this.vertexBuffer = new VertexBuffer();
        this.stripLengths = new int[] { 4 };
        new TriangleStripArray(0, this.stripLengths);
        this.positions = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        this.wheelOffsets = new short[4];
        this.game = game;
        this.textureLoader = this.game.renderer;
        this.carLod = 1;
        // -1 matches no valid index, so setModel never returns early on its first call.
        this.carIndex = -1;
        this.carData = this.game.menus.carData;
        this.carState = null;
        this.carInfo = null;
        this.partTransform = new Transform();
        // Sized by the mesh part count, which is the same count that setModel and render loop
        // over.
        this.wheelTextures = new Texture2D[this.carData.getMeshPartCount()];
        for (int i = 0; i < this.carData.getMeshPartCount(); ++i) {
            this.wheelTextures[i] = null;
        }
        this.wheelSpin = 0;
        this.steerAngle = 0;
        this.flameFrame = 0;
        this.compositing.setBlending(68);
        this.compositing.setDepthTestEnable(true);
        this.compositing.setDepthWriteEnable(true);
        this.appearance.setPolygonMode(this.textureLoader.backPolygonMode);
        this.appearance.setCompositingMode(this.compositing);
        // The four vertices take their three-component positions from the twelve zeroed shorts.
        // The buffer scales them by 1/32.
        this.vertices.set(0, 4, this.positions);
        this.vertexBuffer.setPositions(this.vertices, 0.03125f, null);
        this.vertexBuffer.setDefaultColor(-14869219);
        this.lastIndex = -1;
    }

    /**
     * Only the image load is guarded. Failures in applyTexture or in texture creation propagate to
     * setModel. System.gc() is requested after every stage so that intermediate images can be
     * collected.
     */
    private Texture2D loadTexture(final String imageName, final String maskName, final int channel) {
        Texture2D texture2D = null;
        Image image = null;
        Image2D image2D = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
        } catch (Exception ex) {}
        System.gc();
        image = this.game.renderer.applyTexture(image, maskName, channel, true);
        System.gc();
        image2D = new Image2D(99, image);
        System.gc();
        texture2D = new Texture2D(image2D);
        System.gc();
        texture2D.setFiltering(208, 210);
        texture2D.setWrapping(241, 241);
        texture2D.setBlending(228);
        return texture2D;
    }

    /**
     * Any failure is caught and yields null, which render then installs as that part's texture.
     */
    private Texture2D loadMaskedTexture(final String imageName, final String maskName, final int channel, final boolean applyMask) {
        Texture2D texture2D = null;
        try {
            final Image image = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
            texture2D = new Texture2D(new Image2D(99, this.game.renderer.applyTexture(image, maskName, channel, applyMask)));
            texture2D.setFiltering(208, 210);
            texture2D.setWrapping(241, 241);
            texture2D.setBlending(228);
        } catch (Exception ex) {}
        System.gc();
        return texture2D;
    }

    /**
     * The distance is compared against 3000; beyond it, with no active checkpoint, only the LOD
     * body is drawn.
     */
    public final void render(final Transform transform, final boolean drawBase, final int distance, final int mode) {
        // The body appearance is written only when its texture differs from bodyTexture.
        final Appearance appearance = this.carInfo.meshes[0].getAppearance(0);
        if (appearance.getTexture(0) != this.bodyTexture) {
            appearance.setTexture(0, this.bodyTexture);
        }
        this.game.renderer.graphics3D.render(this.carInfo.meshes[this.carLod], transform);
        // The early return skips the base mesh and every part.
        if (distance > 3000 && this.game.activeCheckpoint == -1) {
            return;
        }
        if (drawBase) {
            this.game.renderer.graphics3D.render(this.carInfo.meshes[0], transform);
        }
        for (int i = 0; i < this.carData.getMeshPartCount(); ++i) {
            // 255 marks a part that is absent on this car.
            final int meshIndex = this.carState.partIndices[i];
            if (meshIndex != 255) {
                final WheelPart part = this.carData.getMeshPart(i);
                if (part.compositing == 1) {
                    final Appearance partAppearance = part.meshes[meshIndex].getAppearance(0);
                    if (partAppearance.getTexture(0) != this.wheelTextures[i]) {
                        partAppearance.setTexture(0, this.wheelTextures[i]);
                    }
                } else if (part.compositing == 2) {
                    final Appearance partAppearance = part.meshes[meshIndex].getAppearance(0);
                    if (partAppearance.getTexture(0) != this.bodyTexture) {
                        partAppearance.setTexture(0, this.bodyTexture);
                    }
                }
                // A part is drawn once per slot it occupies, each time starting from the car
                // transform.
                for (int j = 0; j < part.slotIndices.length; ++j) {
                    final int partId = part.slotIndices[j];
                    this.partTransform.set(transform);
                    // Slot offsets are in 1/256 units; for example, a stored 512 moves the part by
                    // 2.0.
                    this.partTransform.postTranslate(this.carInfo.transforms[partId][0] * 0.00390625f, this.carInfo.transforms[partId][1] * 0.00390625f, this.carInfo.transforms[partId][2] * 0.00390625f);
                    switch (partId) {
                        case 0: {
                            this.partTransform.postTranslate(0.0f, this.wheelOffsets[0] * 0.00390625f, 0.0f);
                            this.partTransform.postRotate((this.steerAngle << 7) * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
                            // Wheel spin uses one more shift than steer, so wheelSpin 1024 gives
                            // 5.625 degrees. The sign is negated before the shift.
                            this.partTransform.postRotate((-this.wheelSpin << 8) * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
                            break;
                        }
                        case 1: {
                            this.partTransform.postTranslate(0.0f, this.wheelOffsets[1] * 0.00390625f, 0.0f);
                            this.partTransform.postRotate((this.steerAngle << 7) * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
                            this.partTransform.postRotate((-this.wheelSpin << 8) * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
                            // Slots 1 and 3 get an extra half turn about Y after the spin.
                            this.partTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
                            break;
                        }
                        case 2: {
                            this.partTransform.postTranslate(0.0f, this.wheelOffsets[2] * 0.00390625f, 0.0f);
                            this.partTransform.postRotate((-this.wheelSpin << 8) * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
                            break;
                        }
                        case 3: {
                            this.partTransform.postTranslate(0.0f, this.wheelOffsets[3] * 0.00390625f, 0.0f);
                            this.partTransform.postRotate((-this.wheelSpin << 8) * 2.1457672E-5f, 1.0f, 0.0f, 0.0f);
                            this.partTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
                            break;
                        }
                        case 13: {
                            // This tests bit 11 of screenTime, so the flip toggles every 2048 units
                            // of screenTime.
                            if ((this.game.screenTime >> 9 & 0x4) > 0) {
                                this.partTransform.postRotate(180.0f, 1.0f, 0.0f, 0.0f);
                                break;
                            }
                            break;
                        }
                    }
                    // partTransform is reused for every slot, so it is only valid until the next
                    // set call.
                    this.game.renderer.graphics3D.render(part.meshes[meshIndex], this.partTransform);
                }
            }
        }
    }
}
