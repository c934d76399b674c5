/*
 * Loads and holds the shared car assets. loadModel reads one binary resource through readByte and
 * readShort in a fixed order: body sizes, mesh parts, sequence index pairs, car records, then the
 * handling, grip and engine tables. It then loads the body and part meshes. loadSprites, loadNitro
 * and loadReflection build sprites and textures from PNG files, and the first two return at once
 * after a call that completed. The getters check an index before returning an entry, while
 * clearTextures and setPerspectiveCorrection walk the meshes that loadModel loaded; the static
 * tables are parallel arrays of equal length.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

final class CarData {
    
    
    // Car model files
    static final String[] modelFiles = {
        "car_exotic.m3g", "car_import.m3g", "car_muscle.m3g", "car_oil_trailer.m3g",
        "car_performance.m3g", "car_pickup.m3g", "car_prisonbus.m3g", "car_sports.m3g",
        "car_truck.m3g"
    };

    // Car texture files
    static final String[] textureFiles = {
        "car_exotic.png", "car_import.png", "car_muscle.png", "car_oil_trailer.png",
        "car_performance.png", "car_pickup.png", "car_prisonbus.png", "car_sports.png",
        "car_truck.png"
    };

    // Model codes
    static final int[] modelCodes = {0x2AA, 0x2A8, 0x2A6, 0x2A4, 0x2A2, 0x2A0, 0x29E, 0x29C, 0x29A};

    // Mask codes, -1 where there is no mask
    static final int[] maskCodes = {
        0x2D8, 0x2D6, 0x2D4, 0x2D2, 0x2D0,
        0x2F8, 0x2F6, 0x2F4, 0x2F2, 0x2F0,
        0x2E2, 0x2E0, 0x2DE, 0x2DC, 0x2DA, 0x2CC,
        0x2CA, 0x2C8, 0x2C6, 0x2C4, 0x2C2,
        0x304, 0x302, 0x300, 0x2FE, 0x2FC, 0x2FA,
        0x310, 0x30E, 0x30C, 0x30A, 0x308, 0x306,
        0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
    };

    // Mask texture names
    static final String[] maskFiles = {
        "car_basic_mask.png", "Pickup_stripes_mask.png", "Pickup_stripes_mask.png", "Pickup_combine_mask.png",
        "Pickup_bodykit_mask.png", "muscle_sidestripes_mask.png", "car_basic_mask.png", "muscle_topstripes_mask.png",
        "car_basic_mask.png", "muscle_roof_mask.png", "car_basic_mask.png", "car_basic_mask.png",
        "performance_bullet_mask.png", "performance_roof_mask.png", "performance_roof_mask.png",
        "sports_stripes_mask.png", "sports_3stripes_mask.png", "car_basic_mask.png",
        "sports_police_mask.png", "car_basic_mask.png", "sports_bottom_mask.png",
        "car_basic_mask.png", "Import_hood_mask.png", "Import_stripes_mask.png",
        "Import_stripes_mask.png", "Import_flames_mask.png", "Import_stripes_mask.png",
        "Exotic_stripes_mask.png", "car_basic_mask.png", "Exotic_combine_mask.png",
        "Exotic_wings_mask.png", "car_basic_mask.png", "Exotic_wings_mask.png",
        null, null, null
    };

    /**
     * nosCodes and nosFiles both have 36 entries, the same count as maskCodes and maskFiles, so a
     * single index in 0 to 35 is in range for all four tables.
     */
    static final int[] nosCodes = {
        0x2E8, 0x2E4, 0x2EC, 0x2E6, 0x2EA, 0x2EC, 0x2EC, 0x2EC, 
        0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 
        0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 0x2EC, 
        0x2EC, 0x2EC, 0x2EC, 0x2E6, 0x2EE, 0x2E8, 0x2E4, 0x2E8, 
        0x2EC, 0x2EE, 0x2EE, 0x2EE
    };

    /**
     * Names repeat across positions; for example mask_nos_plain_2.png sits at indices 3, 8 and 9.
     */
    static final String[] nosFiles = {
        "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_loops.png",
        "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png",
        "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png",
        "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png", "mask_nos_plain_2.png",
        "mask_nos_2_twirled.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png", "mask_nos_plain_1.png", "mask_nos_plain_2.png",
        "mask_nos_plain_2.png", "mask_nos_2_twirled.png", "mask_nos_4_twirled.png", "mask_nos_2_twirled.png", "mask_nos_plain_0.png",
        "mask_nos_plain_2.png", "mask_nos_plain_2.png", "mask_nos_plain_0.png", "mask_nos_2_twirled.png", "mask_nos_2_twirled.png",
        "mask_nos_2_twirled.png"
    };

    // Part mesh files
    static final String[] partMeshFiles = {
        "bonnet_part.m3g", "police_lights.m3g", "wheels.m3g", "wing_part.m3g"
    };

    // Part texture images
    static final String[] partImageFiles = {
        "bonnet_part.png", null, null, "wing_part.png"
    };

    static {
        // Bump and decal texture names (not used)
        String[] bumpFiles = {
            "decal_pickup_side_01.png", "decal_pickup_side_02.png",
            "exotic_front_bump_01.png", "exotic_front_bump_02.png",
            "exotic_rear_bump_01.png", "exotic_rear_bump_02.png",
            "import_front_bump_01.png", "import_front_bump_02.png",
            "import_rear_bump_01.png", "import_rear_bump_02.png",
            "muscle_front_bump_01.png", "muscle_front_bump_02.png",
            "muscle_rear_bump_01.png", "muscle_rear_bump_02.png",
            "car_oil_trailer.png", "car_truck.png",
            "performance_front_bump_01.png", "performance_front_bump_02.png",
            "performance_rear_bump_01.png", "performance_rear_bump_02.png",
            "pickup_front_bump_01.png", "pickup_front_bump_02.png",
            "pickup_rear_bump_01.png", "pickup_rear_bump_02.png",
            "car_prisonbus.png",
            "sports_front_bump01.png", "sports_front_bump02.png",
            "sports_rear_bump01.png", "sports_rear_bump02.png"
        };
    }

    /**
     * Source of resource reads and assertions, and of the renderer whose spriteMode loadNitro
     * uses.
     */
    private GameScreen app;
    /**
     * Supplies the compositing and polygon modes for the sprite and nitro appearances.
     */
    private SceneRenderer renderer;
    /**
     * Length of cars, read by loadModel; it is 0 until then, so getCar's range condition is false
     * for every index.
     */
    private int carCount;
    private CarState[] cars;
    /**
     * Length of bodies. clearTextures and setPerspectiveCorrection loop up to it, so before
     * loadModel they do nothing.
     */
    private int bodyCount;
    private CarMeshData[] bodies;
    /**
     * Length of meshParts and also of every CarState.partIndices array, which holds one byte per
     * mesh part.
     */
    private int meshPartCount;
    private WheelPart[] meshParts;
    /**
     * One byte per sequence. Each body's indices array holds two bytes per sequence alongside it.
     */
    private int[] sequences;
    private int handlingCount;
    /**
     * Each entry consumes eleven shorts from the resource in loadModel.
     */
    public SpriteInfo[] handlingStats;
    private int gripCount;
    /**
     * Each entry consumes 27 shorts: three counts, four buffers of five, two discarded values and
     * two masked ratings.
     */
    public ScratchState[] gripStats;
    private int engineCount;
    /**
     * Each entry consumes ten shorts, and topSpeed is stored after rescaling.
     */
    public EffectInfo[] engineStats;
    /**
     * Stays null until loadNitro completes. nitroTextures is filled by the same call.
     */
    public Mesh nitroMesh;
    public Texture2D[] nitroTextures;
    /**
     * Set by loadReflection and set back to null by releaseReflection.
     */
    public Texture2D reflectionTexture;
    /**
     * These six sprites are all created by loadSprites and stay null until it runs.
     */
    public Sprite3D brakeLightSprite;
    public Sprite3D pinkSlipSprite;
    public Sprite3D pursuitDamage0;
    public Sprite3D pursuitDamage1;
    public Sprite3D pursuitDamage2;
    public Sprite3D pursuitDamage3;
    /**
     * Set by openResource in loadModel. readByte and readShort read from it, so they only make
     * sense once loadModel has opened it.
     */
    private int dataHandle;
    /**
     * Each flag is set only at the end of its loader's try block, so a load that throws is
     * attempted again in full on the next call.
     */
    private boolean loaded;
    private boolean spritesLoaded;
    private boolean nitroLoaded;
    private boolean reserved1;
    private boolean reserved2;

    public final int getCarCount() {
        return this.carCount;
    }

    public final int getMeshPartCount() {
        return this.meshPartCount;
    }

    /**
     * Only stores the two references and empties every table. Nothing is read until one of the
     * load methods is called.
     */
    public CarData(GameScreen gameApp, SceneRenderer renderer) {
        this.app = gameApp;
        this.renderer = renderer;
        this.carCount = 0;
        this.cars = null;
        this.bodyCount = 0;
        this.bodies = null;
        this.meshPartCount = 0;
        this.meshParts = null;
        this.sequences = null;
        this.handlingCount = 0;
        this.handlingStats = null;
        this.gripCount = 0;
        this.gripStats = null;
        this.engineCount = 0;
        this.engineStats = null;
        this.nitroMesh = null;
        this.nitroTextures = null;
        this.reflectionTexture = null;
        this.brakeLightSprite = null;
        this.pinkSlipSprite = null;
        this.pursuitDamage0 = null;
        this.pursuitDamage1 = null;
        this.pursuitDamage2 = null;
        this.pursuitDamage3 = null;
        this.loaded = false;
        this.spritesLoaded = false;
        this.nitroLoaded = false;
        this.reserved1 = false;
        this.reserved2 = false;
    }

    /**
     * Every readByte or readShort takes the next value from the handle, so the sections must be
     * read in exactly this order and size. Changing any read shifts every field after it.
     */
    public final void loadModel() {
        if (this.loaded) {
            return;
        }
        // Any exception ends the load with loaded still false. Tables assigned before the failure
        // remain, and the next call starts again from openResource.
        try {
            this.dataHandle = this.app.openResource(693 - 8);
            // Each body takes two shorts, passed in read order to the CarMeshData constructor.
            this.bodyCount = this.readByte();
            this.bodies = new CarMeshData[this.bodyCount];
            for (int i = 0; i < this.bodyCount; ++i) {
                int halfLength = this.readShort();
                int halfWidth = this.readShort();
                this.bodies[i] = new CarMeshData(this.app, i, halfLength, halfWidth);
            }
            // Each part record is three bytes followed by slotCount slot bytes. For example, bytes
            // 2, 3, 2, 1, 5 give meshCount 3, slotCount 2 and slotIndices 0 and 4.
            this.meshPartCount = this.readByte();
            this.meshParts = new WheelPart[this.meshPartCount];
            for (int j = 0; j < this.meshPartCount; ++j) {
                int value = this.readByte();
                int meshCount = this.readByte();
                final int slotCount = this.readByte();
                this.meshParts[j] = new WheelPart(this.app, j, value, meshCount, slotCount);
                for (int m = 0; m < slotCount; ++m) {
                    // Slot bytes are one-based: byte 1 becomes index 0 and byte 16 becomes 15,
                    // while a 0 byte gives -1 and fails the assertion.
                    value = (this.readByte() - 1);
                    GameScreen.assertCondition(value >= 0 && value < 16, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 465, this.app);
                    this.meshParts[j].slotIndices[m] = value;
                }
            }
            // Each sequence is one byte plus two bytes per body. With 2 bodies and 3 sequences
            // this section reads 1 + 3 × (1 + 4) = 16 bytes.
            int sequenceCount = this.readByte();
            this.sequences = new int[sequenceCount];
            for (int seq = 0; seq < sequenceCount; ++seq) {
                this.sequences[seq] = this.readByte();
                for (int body = 0; body < this.bodyCount; ++body) {
                    // indices is allocated while handling the first sequence. When the sequence
                    // count is 0, no body gets an indices array.
                    if (seq == 0) {
                        this.bodies[body].indices = new int[sequenceCount << 1];
                    }
                    // Sequence n fills positions 2n and 2n+1 of each body's indices. For example,
                    // with 3 sequences the array length is 6 and sequence 1 uses positions 2 and
                    // 3.
                    this.bodies[body].indices[seq << 1] = this.readByte();
                    this.bodies[body].indices[(seq << 1) + 1] = this.readByte();
                }
            }
            // Each car record is a length-prefixed name, four bytes, one byte per mesh part, then
            // a link count and that many link bytes.
            this.carCount = this.readByte();
            this.cars = new CarState[this.carCount];
            for (int car = 0; car < this.carCount; ++car) {
                this.cars[car] = new CarState();
                int nameLength = this.readByte();
                this.cars[car].name = new String();
                for (int c = 0; c < nameLength; ++c) {
                    // Each byte read becomes one char appended to the name. A length of 0 leaves
                    // the empty string.
                    this.cars[car].name = new StringBuffer().append(this.cars[car].name).append((char)this.readByte()).toString();
                }
                this.cars[car].bodyIndex = this.readByte();
                this.cars[car].engineIndex = this.readByte();
                this.cars[car].gripIndex = this.readByte();
                this.cars[car].handlingIndex = this.readByte();
                // Sized by meshPartCount, so the mesh part section must be read before the cars.
                this.cars[car].partIndices = new int[this.meshPartCount];
                for (int part = 0; part < this.meshPartCount; ++part) {
                    this.cars[car].partIndices[part] = this.readByte();
                }
                this.cars[car].linkCount = this.readByte();
                // With a link count of 0, links stays null, so readers must check linkCount before
                // indexing links.
                if (this.cars[car].linkCount > 0) {
                    this.cars[car].links = new int[this.cars[car].linkCount];
                    for (int link = 0; link < this.cars[car].linkCount; ++link) {
                        this.cars[car].links[link] = this.readByte();
                    }
                }
            }
            this.handlingCount = this.readByte();
            this.handlingStats = new SpriteInfo[this.handlingCount];
            for (int i = 0; i < this.handlingCount; ++i) {
                this.handlingStats[i] = new SpriteInfo();
                // The shorts are assigned in file order. Reordering these lines changes which
                // value lands in which field.
                this.handlingStats[i].slipLimit = this.readShort();
                this.handlingStats[i].turnRate = this.readShort();
                this.handlingStats[i].slipSpeedLoss = this.readShort();
                this.handlingStats[i].steerBiasRate = this.readShort();
                this.handlingStats[i].counterSteer = this.readShort();
                this.handlingStats[i].speedCap = this.readShort();
                this.handlingStats[i].speedResponse = this.readShort();
                this.handlingStats[i].y4 = this.readShort();
                // rating and v are masked to their unsigned range, 0 to 65535. The other values and
                // flags stay signed.
                this.handlingStats[i].rating = (this.readShort() & 0xFFFF);
                this.handlingStats[i].v = (this.readShort() & 0xFFFF);
                this.handlingStats[i].flags = this.readShort();
            }
            this.gripCount = this.readByte();
            this.gripStats = new ScratchState[this.gripCount];
            for (int i = 0; i < this.gripCount; ++i) {
                this.gripStats[i] = new ScratchState();
                this.gripStats[i].countA = this.readShort();
                this.gripStats[i].countB = this.readShort();
                this.gripStats[i].countC = this.readShort();
                // Each of the five rows reads four shorts across bufferD to bufferG, so bufferD[1]
                // is the fifth short after countC.
                for (int j = 0; j < 5; ++j) {
                    this.gripStats[i].bufferD[j] = this.readShort();
                    this.gripStats[i].bufferE[j] = this.readShort();
                    this.gripStats[i].bufferF[j] = this.readShort();
                    this.gripStats[i].bufferG[j] = this.readShort();
                }
                // These two shorts are read and dropped so that rating and valueI line up with
                // their positions in the resource.
                this.readShort();
                this.readShort();
                this.gripStats[i].rating = (this.readShort() & 0xFFFF);
                this.gripStats[i].valueI = (this.readShort() & 0xFFFF);
            }
            this.engineCount = this.readByte();
            this.engineStats = new EffectInfo[this.engineCount];
            for (int i = 0; i < this.engineCount; ++i) {
                this.engineStats[i] = new EffectInfo();
                this.engineStats[i].steerDamping = this.readShort();
                this.engineStats[i].steerShift = this.readShort();
                this.engineStats[i].maxSteer = this.readShort();
                this.engineStats[i].gripDivisor = this.readShort();
                this.engineStats[i].yawDamping = this.readShort();
                this.engineStats[i].reverseBias = this.readShort();
                this.engineStats[i].topSpeed = this.readShort();
                this.engineStats[i].y4 = this.readShort();
                // Like the handling ratings, powerRating and speedRating are masked to 0 to 65535;
                // the other engine values stay signed.
                this.engineStats[i].powerRating = (this.readShort() & 0xFFFF);
                this.engineStats[i].speedRating = (this.readShort() & 0xFFFF);
                // Only topSpeed is rescaled, after the raw value has been read.
                this.engineStats[i].topSpeed = GameScreen.scaleBy117(this.engineStats[i].topSpeed);
            }
            // Called with the same resource number that openResource received, after every table
            // is read and before any mesh is loaded.
            this.app.seek(693 - 8);
            for (int i = 0; i < this.bodyCount; ++i) {
                // Each body loads its meshes before its wheel data.
                this.bodies[i].loadMeshes();
                this.bodies[i].loadWheelData();
            }
            for (int i = 0; i < this.meshPartCount; ++i) {
                if (this.meshParts[i].meshes != null) {
                    this.meshParts[i].meshes = null;
                }
                // typeIndex picks one of the four partMeshFiles, so it must be 0 to 3.
                this.meshParts[i].meshes = SceneRenderer.loadMeshes(partMeshFiles[this.meshParts[i].typeIndex]);
                // The file must yield exactly as many meshes as the meshCount read for this part
                // from the resource.
                GameScreen.assertCondition(this.meshParts[i].meshes.length == this.meshParts[i].meshCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshpartdata.hpp", 88, this.meshParts[i].owner);
                // A non-zero compositing value gives all meshes of the part one new shared
                // Appearance with the renderer's opaqueMode. With 0, each mesh must keep the
                // appearance loaded from its file.
                if (this.meshParts[i].compositing != 0) {
                    final Appearance appearance = new Appearance();
                    appearance.setCompositingMode(this.meshParts[i].owner.renderer.opaqueMode);
                    for (int j = 0; j < this.meshParts[i].meshes.length; ++j) {
                        this.meshParts[i].meshes[j].setAppearance(0, appearance);
                    }
                }
                else {
                    for (int j = 0; j < this.meshParts[i].meshes.length; ++j) {
                        GameScreen.assertCondition(this.meshParts[i].meshes[j].getAppearance(0) != null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carmeshpartdata.hpp", 115, this.meshParts[i].owner);
                    }
                }
            }
            this.loaded = true;
        }
        catch (Exception ex) {}
    }

    /**
     * Decodes each PNG into an RGBA Image2D (format 100 is Image2D.RGBA) and wraps it in a
     * Sprite3D. It needs nothing from loadModel.
     */
    public final void loadSprites() {
        if (this.spritesLoaded) {
            return;
        }
        try {
            Image image = null;
            Image2D image2D = null;
            Appearance appearance = new Appearance();
            // The brake light uses a scaled sprite with spriteMode. The other five sprites are
            // unscaled and share one alphaOverlayMode appearance.
            appearance.setCompositingMode(this.renderer.spriteMode);
            Appearance depthOnlyAppearance = new Appearance();
            depthOnlyAppearance.setCompositingMode(this.renderer.alphaOverlayMode);
            image = SceneRenderer.loadImage("brake_light.png");
            image2D = new Image2D(100, image);
            this.brakeLightSprite = new Sprite3D(true, image2D, appearance);
            image = SceneRenderer.loadImage("Pink_Slip.png");
            image2D = new Image2D(100, image);
            this.pinkSlipSprite = new Sprite3D(false, image2D, depthOnlyAppearance);
            image = SceneRenderer.loadImage("pursuit_damage_00.png");
            image2D = new Image2D(100, image);
            this.pursuitDamage0 = new Sprite3D(false, image2D, depthOnlyAppearance);
            image = SceneRenderer.loadImage("pursuit_damage_01.png");
            image2D = new Image2D(100, image);
            this.pursuitDamage1 = new Sprite3D(false, image2D, depthOnlyAppearance);
            image = SceneRenderer.loadImage("pursuit_damage_02.png");
            image2D = new Image2D(100, image);
            this.pursuitDamage2 = new Sprite3D(false, image2D, depthOnlyAppearance);
            image = SceneRenderer.loadImage("pursuit_damage_03.png");
            image2D = new Image2D(100, image);
            this.pursuitDamage3 = new Sprite3D(false, image2D, depthOnlyAppearance);
            // Set only once all six sprites exist. A failure partway leaves the earlier sprites
            // assigned, and the next call rebuilds all of them.
            this.spritesLoaded = true;
        }
        catch (Exception ex) {}
    }

    /**
     * Takes the first mesh of nitro.m3g and gives it an appearance that combines this renderer's
     * backPolygonMode with the app renderer's spriteMode. It then loads two textures into
     * nitroTextures.
     */
    public final void loadNitro() {
        if (this.nitroLoaded) {
            return;
        }
        try {
            this.nitroMesh = SceneRenderer.loadMeshes("nitro.m3g")[0];
            final Appearance appearance = new Appearance();
            appearance.setPolygonMode(this.renderer.backPolygonMode);
            appearance.setCompositingMode(this.app.renderer.spriteMode);
            // The loaded mesh must carry no appearance on submesh 0, so the new one never replaces
            // one from the file.
            GameScreen.assertCondition(this.nitroMesh.getAppearance(0) == null, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 814, this.app);
            this.nitroMesh.setAppearance(0, appearance);
            final String[] array = { "nitro_01.png", "nitro_02.png" };
            Image image = null;
            Image2D image2D = null;
            this.nitroTextures = new Texture2D[2];
            for (int n = 0; n < 2; ++n) {
                image = SceneRenderer.loadImage(array[n]);
                image2D = new Image2D(100, image);
                this.nitroTextures[n] = new Texture2D(image2D);
                // 208, 210, 241 and 228 are the M3G constants FILTER_BASE_LEVEL, FILTER_NEAREST,
                // WRAP_REPEAT and FUNC_REPLACE. They give no mipmapping, nearest-texel sampling,
                // tiling in both directions and texture colour replacing the incoming colour.
                this.nitroTextures[n].setFiltering(208, 210);
                this.nitroTextures[n].setWrapping(241, 241);
                this.nitroTextures[n].setBlending(228);
            }
            // Requests a collection now that the decoded Image objects are no longer needed.
            System.gc();
            this.nitroLoaded = true;
        }
        catch (Exception ex) {}
    }

    /**
     * Removes texture unit 0 from mesh 0 of each body and of each part with a non-zero compositing
     * value. Before loadModel both counts are 0, so the loops do nothing.
     */
    public final void clearTextures() {
        for (int i = 0; i < bodyCount; ++i) {
            Appearance appearance = bodies[i].meshes[0].getAppearance(0);
            appearance.setTexture(0, null);
        }
        for (int j = 0; j < meshPartCount; ++j) {
            if (meshParts[j].compositing != 0) {
                // loadModel gave these parts one Appearance shared by all their meshes, so while
                // that sharing holds, clearing mesh 0's texture clears it for the whole part.
                Appearance appearance = meshParts[j].meshes[0].getAppearance(0);
                appearance.setTexture(0, null);
            }
        }
    }

    /**
     * Index 0x3C (60) is redirected to 0x21 (33) before the range check, so getCar(60) returns the
     * same record as getCar(33).
     */
    public final CarState getCar(int n) {
        if (n == 0x3C) {
            n = 0x21;
        }
        GameScreen.assertCondition(n >= 0 && n < this.carCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 337, this.app);
        return this.cars[n];
    }

    /**
     * Valid indices are 0 to bodyCount - 1; before loadModel none are.
     */
    public final CarMeshData getBody(int n) {
        GameScreen.assertCondition(n >= 0 && n < this.bodyCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 347, this.app);
        return this.bodies[n];
    }

    public final WheelPart getMeshPart(int n) {
        GameScreen.assertCondition(n >= 0 && n < this.meshPartCount, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\carappmanager.hpp", 357, this.app);
        return this.meshParts[n];
    }

    /**
     * Each value is one byte, read with app.readByteAsChar on the handle opened in loadModel.
     */
    private int readByte() {
        return app.readByteAsChar(dataHandle);
    }

    /**
     * loadModel relies on successive calls returning successive shorts from the handle, so its
     * reads must match the resource layout one for one.
     */
    private int readShort() {
        return app.readShort(dataHandle);
    }

    /**
     * Has no flag, so each call decodes the image again and replaces reflectionTexture. It uses
     * the same filtering, wrapping and blending as the nitro textures.
     */
    public final void loadReflection() {
        Image image = null;
        Image2D image2D = null;
        image = SceneRenderer.loadImage("reflection_plane_java.png");
        image2D = new Image2D(100, image);
        this.reflectionTexture = new Texture2D(image2D);
        this.reflectionTexture.setFiltering(208, 210);
        this.reflectionTexture.setWrapping(241, 241);
        this.reflectionTexture.setBlending(228);
        System.gc();
    }

    /**
     * Drops only this reference, so loadReflection must run again before reflectionTexture is
     * used.
     */
    public final void releaseReflection() {
        this.reflectionTexture = null;
    }

    /**
     * Sets frontPolygonMode (perspective correction on) when enabled is true and backPolygonMode
     * (off) when it is false. Every mesh of every body must already have an appearance on
     * submesh 0.
     */
    public final void setPerspectiveCorrection(final boolean enabled) {
        // The polygon modes come from each body's owner renderer, not from this.renderer.
        for (int i = 0; i < this.bodyCount; ++i) {
            final CarMeshData carMeshData = this.bodies[i];
            if (enabled) {
                for (int j = 0; j < carMeshData.meshes.length; ++j) {
                    carMeshData.meshes[j].getAppearance(0).setPolygonMode(carMeshData.owner.renderer.frontPolygonMode);
                }
            }
            else {
                for (int k = 0; k < carMeshData.meshes.length; ++k) {
                    carMeshData.meshes[k].getAppearance(0).setPolygonMode(carMeshData.owner.renderer.backPolygonMode);
                }
            }
        }
    }
}
