/*
 * Simulates one car of a race in integer fixed point and draws it through an M3G Transform. Each
 * tick, updatePhysics runs first: updateAxes snapshots heading and velocity, updateAiPath moves
 * the car along its short[] path, and then player input or AI rules set yaw rate, throttle,
 * braking, grip, drift mode and combo scoring. simulatePhysics follows: it probes the four wheel
 * corners against game.terrain for wall pushes, runs the suspension spring and tilt, and ends with
 * updateTransform, whose matrix the next simulatePhysics reads back for the car's axes. For each
 * race, reserveBuffers resets the car, then setPath and updateSpeedLimit configure it, and
 * refreshWheels or placeWheelsAt puts it on the ground before ticking. Cars share state through
 * GameScreen (keyStates, worldTime, trail arrays and the cars array), and car 0 of that array is
 * the car that AI cars chase, rank against and steer around.
 */
package unnamed;

import javax.microedition.m3g.Transform;

final class Car
{
    /**
     * Owning screen; nearly every method reads shared state from it (keys, time, terrain, the cars
     * array), so a Car cannot run without it.
     */
    public GameScreen game;
    /**
     * Visual model and handling data, created lazily by reserveBuffers; the carData.engineStats
     * and handlingStats entries, picked by carState indexes, supply the steering, grip and drift
     * constants.
     */
    public CarModel model;
    /**
     * Marks a chase car. updateSpeedLimit leaves its speed alone, applyEngine runs the aiState
     * chase rules for it, updatePhysics lets it steer at car 0, and only chase cars add damage to
     * the player.
     */
    public boolean  steeringActive;
    public boolean  isPlayer;
    /**
     * Set each tick by input or AI rules; it switches the brake light sprites in render and makes
     * AI cars call applyBrake.
     */
    public boolean  braking;
    /**
     * For AI cars, the time during which braking is held after the sharp-curve check in
     * applyEngine. For the player it grows while the brake is held and counts down while
     * accelerating.
     */
    public int      recoveryTimer;
    /**
     * Set when a braking player drops below forward speed 64 and starts backing up. While it is
     * set, drift mode cannot start and the high-speed side-slip steering term is skipped.
     */
    public boolean  skidding;
    /**
     * For AI cars this turns the track frame half a turn each tick and changes how segmentDelta is
     * counted; applyEngine toggles it.
     */
    public boolean  reversing;
    public boolean  facingBack;    //car is facing the wrong way along the track.
    public boolean  onSpecialPath; //car drives on a special path which is not the main road.
    /**
     * A disabled car skips simulatePhysics and render, and getRank and the car scan in steerToward
     * both ignore it.
     */
    public boolean  disabled;
    /**
     * Set by render when the car lies far behind the camera along the view direction; such a car
     * is not drawn.
     */
    private boolean behindCamera;
    /**
     * True while the AI follows game.shortcutPath instead of game.mainPath in updateAiPath.
     */
    private boolean switchingLane;
    /**
     * Time since the last path switch. Once both path offsets stay within 100 of each other, it
     * lowers the switch margin.
     */
    private int     laneTimer;
    /**
     * Player throttle command. It is set to 500000000 while accelerating in game state 1 and to
     * -(1 << steerShift) while the brake is held; a value at or below 0 selects the braking branch
     * of updatePhysics.
     */
    public int      throttle;
    /**
     * Boost clock. It counts down from boostLimit while boostState is 1, then counts up to
     * boostDuration while boostState is 2, after which boostState returns to 0 and a new boost may
     * start.
     */
    public int      boostTimer;
    public int      boostLimit;
    public int      boostDuration;
    /**
     * 0 means ready, 1 means boosting (speed target raised by 3000 and flames drawn), and 2 means
     * cooling down.
     */
    public int      boostState;
    public int      rX[];
    public int      rY[];
    public int      rZ[];
    public int      rW[];
    public int      lapCount;
    /**
     * Player front-wheel angle that steering input drives toward a limit. updateAxes adds eight
     * times this value to yaw to get the wheel heading, and it is copied to the model for drawing.
     */
    private int     steerAngle;
    /**
     * Selects the drift handling model; together with drifting it routes steering and speed
     * through applyTractionForces. For AI cars in race entry type 1 it is set from speed on every
     * tick.
     */
    public boolean  highSpeed;
    /**
     * Whether the drift model is active. updatePhysics reads the previous tick's value, so a
     * change takes effect one tick later.
     */
    private boolean drifting;
    /**
     * Player drift steering input in applyTractionForces: plus or minus 16384 when exactly one
     * steering group is held, otherwise 0.
     */
    private int     steerBias;
    /**
     * Speed along the direction of motion. applyTractionForces stores it, and AI look-ahead
     * distance in high-speed mode uses it.
     */
    public int      travelSpeed;
    /**
     * Vertical speed of the ground under the car, recorded in high-speed mode. applyTractionForces
     * takes twice this value off the target speed, so rising ground slows the car.
     */
    private int     suspensionVel;

    /**
     * Position in 1/256 of a transform unit, since updateTransform divides by 256. Path points are
     * shifted left 4 to get these units, and these units are shifted left 8 for terrain space.
     */
    public int      posX;
    public int      posY;
    public int      posZ;          //height

    /**
     * Velocity; each step, position advances by vel * dt >> 10.
     */
    public int      velX;
    public int      velY;
    public int      velZ;

    /**
     * Angles in 24-bit turns: 16777216 is a full turn, so 2097152 is 45 degrees. yaw >> 8 gives
     * the 16-bit angle used by game.sin, game.cos and the path headings.
     */
    public int      pitch;
    public int      roll;
    public int      yaw;
    public int      pitchRate;
    public int      rollRate;
    public int      yawRate;
    public int      wheelOffset;
    public int      gripLevel;
    public int      peakLoad;
    public boolean  raceDone;
    /**
     * Forward speed, copied from forwardSpeed by updatePhysics for cars without a parent.
     */
    public int      speed;
    /**
     * Highest forwardSpeed seen since reserveBuffers.
     */
    private int     topSpeed;
    /**
     * Number of wheel corners below the ground after the last simulatePhysics. Player steering
     * needs at least one and AI steering needs two; throttle and grip need two.
     */
    public int      wheelsInContact;
    /**
     * Number of wheels whose terrain probe found a triangle on the previous step; the spring runs
     * only when both this count and the current one are 4.
     */
    private int     validWheels;
    /**
     * Averaged ground height from the last step. The spring uses its change per step as the
     * ground's vertical speed.
     */
    public int      groundHeight;
    /**
     * Distance used by render: cars at 25000 or more are not drawn, and the value is passed to the
     * model's render.
     */
    public int      cameraDistance;
    /**
     * 16.16 copy of the transform's 4x4 matrix, rebuilt at the start of each simulatePhysics.
     * Entry 5 measures how upright the car is: 65536 when level, negative when upside down.
     */
    private int     matrix[];
    private int     offset[];      //3 element
    /**
     * One terrain tracker per corner: 0 and 1 sit at +half length, and 0 and 2 at +half width.
     * Each keeps its triangle so traceTo can move it from where it was.
     */
    public Tracker[] wheels;
    /**
     * Scratch tracker for the player's edge checks, so the real wheel trackers keep their
     * positions.
     */
    private Tracker  tempWheel;
    private Tracker  spareHit;
    /**
     * worldTime of the player's last ground penetration; a new one after a gap of more than 100
     * sets game.bonus.
     */
    private int     lastWallHitTime;
    /**
     * Time with at least one wheel below ground, capped at 100000 and reset to 0 when no wheel is.
     * A positive value picks the stronger pitch and roll damping.
     */
    private int     contactTime;
    /**
     * Sum of all banked drift scores.
     */
    public long     comboTotal;
    /**
     * Raw score of the running combo: slide time multiplied by the multiplier. It is divided by
     * about 10 (via * 6553 >> 16) when banked.
     */
    public long     comboAccum;
    /**
     * worldTime at which the current slide stretch began; 0 when not sliding.
     */
    public long     comboStart;
    /**
     * End of the grace period after a slide; 0 when no combo is waiting to be banked.
     */
    public long     comboEnd;
    public int      comboBest;
    public long     comboLevel;
    /**
     * Multiplier applied to slide time. It steps up by 1 every comboStepInterval up to
     * comboMaxMultiplier and drops back to 1 on any wall push or when a combo is banked.
     */
    public long     comboMultiplier;
    private long    comboNextStep;
    public long     comboStepInterval;
    public long     comboMaxMultiplier;
    public long     comboTimeout;
    /**
     * Delay added to worldTime on a wall push; until that time isSlidingFast reports false.
     */
    public long     hitCooldown;
    /**
     * Depth each wheel corner sits below its ground height this step; it drives pitch, roll and
     * the model's wheel offsets.
     */
    private int     wheelPenetration[];
    /**
     * Set to 1024 by a wall push that gives a non-zero yaw rate, and counted down by dt. Side-slip
     * steering and drift velocity rotation are scaled by (1024 - collisionTimer) / 1024, so they
     * vanish right after a hit and return over 1024 time units.
     */
    public int      collisionTimer;
    private long    lastHitTime;   //drift scoring is blocked until this time after a hit.
    /**
     * Five shorts per segment: x and y (shifted left 4 for position units), a 16-bit heading, the
     * terrain triangle used to place wheels, and on special paths the matching main-path segment,
     * where a negative value n encodes -n - 1.
     */
    public short    path[];
    /**
     * Path used for AI look-ahead on this tick: the main or shortcut path chosen in updateAiPath.
     * It is set back to null after that step except on special paths.
     */
    private short   activePath[];
    private short   reservePath[];
    /**
     * Number of segments; wrap-around arithmetic on segment differences uses half of it as the cut
     * point.
     */
    public int      pathLength;
    /**
     * Segment index at which the car finishes: stepping into it assigns finishPosition.
     */
    public int      pathEnd;
    public int      currentSeg;    //path segment where the car is.
    /**
     * Laps completed. It rises when the car reaches segment 0 while game.state is 1 and falls when
     * the car steps backward across the wrap.
     */
    public int      lapNum;
    public int      segmentDelta;  //how far is the player ahead of this car(in segment count). If negative, this car is ahead.
    /**
     * Slot in game.cars; applyEngine lowers an AI car's limit by (carIndex - 1) eighths of
     * maxSpeed.
     */
    public int      carIndex;
    /**
     * Finishing order taken from game.finishCounter, 0 while racing. A non-zero value stops path
     * stepping and makes AI cars brake.
     */
    public int      finishPosition;
    /**
     * Segments between this car and car 0, wrapped into plus or minus half a lap.
     */
    public int      segmentGap;
    private int     spareCounter;
    /**
     * Target top speed; simulatePhysics restores it from baseMaxSpeed each step unless the car is
     * replaying.
     */
    public int      maxSpeed;
    public int      acceleration;
    /**
     * Side grip: the sideways velocity removed per tick scales with dt * grip.
     */
    private int     grip;
    private int     baseMaxSpeed;
    private int     baseGrip;
    /**
     * Scale, out of 256, of the sideways acceleration that is added to roll rate.
     */
    private int     rollResponse;
    /**
     * Exponential average of forwardSpeed (7/8 old, 1/8 new). applyEngine treats a value below
     * maxSpeed / 32 as stuck.
     */
    public int      averageSpeed;
    /**
     * Counted down by dt and clamped at -4000. It is positive while an AI car backs up to get
     * unstuck.
     */
    public int      reverseTimer;
    /**
     * Smoothed velocity along the track direction; its sign, with a 64 margin either way, sets
     * facingBack.
     */
    public int      trackSpeed;
    /**
     * Time since render last handled this car in view; render resets it to 0.
     */
    public int      timeSinceRender;
    public int      elapsedTime;
    public int      spareValue;
    /**
     * AI behaviour code. Per the code: 1 turns into 2 or 3 once car 0 is within 8 segments; 2 and
     * 3 aim a quarter turn off the track and brake; 4 and 9 brake; 5 and 6 steer relative to car
     * 0's lane; 7 heads straight at car 0; 8 is set by a sideways slide and reverts to 0 after
     * 2000.
     */
    public int      aiState;
    /**
     * Time in the current aiState. It is reset on state changes and checked against the 2000 and
     * 3000 limits.
     */
    public int      stateTimer;
    private int     bestSpeedPercent;
    /**
     * Accumulated hit points; 89600 or more wrecks an AI car or busts the player.
     */
    public int      damage;
    /**
     * Multiplier, set by setScaleFactor, that turns a raw impact into damage points.
     */
    private float   damageScale;
    /**
     * Number of segments stepped backward while facingBack; reset to 0 when driving forward.
     */
    public int      backwardSegments;
    private int     lateralOffset; //offset from the track center
    /**
     * Current lateral steering offset, which smoothSteer ramps toward a goal; steerToward may also
     * set it directly.
     */
    private int     steerTarget;
    /**
     * Progress through the current segment, where a whole segment is about 16384.
     */
    public int      segmentProgress;
    /**
     * Body pose built by updateTransform. simulatePhysics reads it back for the car's axes, and
     * render draws with it.
     */
    private Transform transform;
    /**
     * Direction of the current segment from game.sinByte and game.cosByte, recomputed by
     * updateAiPath.
     */
    private int     trackDirX;
    private int     trackDirY;
    /**
     * 16-bit heading the AI steers toward; updateAiPath ends by adding a quarter turn to match
     * yaw's convention.
     */
    private int     trackHeading;
    /**
     * Heading change from the current segment to three segments ahead, wrapped to plus or minus
     * 32768. applyEngine brakes when forwardSpeed times (|curvature| >> 8) exceeds 512000.
     */
    private int     trackCurvature;
    /**
     * Signed sideways distance from the segment line, taken from a cross product shifted right 10.
     */
    private int     laneOffset;
    /**
     * Dot product of the car's offset from the next segment point with the segment direction; a
     * negative value means the car has not reached that point yet.
     */
    private int     segmentDistance;
    /**
     * Velocity saved at the start of updatePhysics, so the end of that method can measure the
     * tick's acceleration for pitch and roll.
     */
    private int     prevVelX;
    private int     prevVelY;
    /**
     * Forward unit vector from yaw, scaled to 16384.
     */
    private int     forwardX;
    private int     forwardY;
    /**
     * Unit vector perpendicular to forward.
     */
    private int     rightX;
    private int     rightY;
    /**
     * Velocity along forward; the engine and brakes work on this value.
     */
    public int      forwardSpeed;
    /**
     * Velocity along right; large values mark a slide.
     */
    private int     sideSpeed;
    /**
     * 16-bit heading of the front wheels: yaw plus steerAngle times 8.
     */
    private int     wheelHeading;
    /**
     * Vector perpendicular to the wheel heading; grip removes the velocity along it.
     */
    private int     wheelSideX;
    private int     wheelSideY;
    /**
     * Four bits of lights passed to model.render.
     */
    private int     lightMask;
    private boolean hasBounced;

    /**
     * Three-int scratch array shared by updatePhysics, applyTractionForces and steerToward.
     * steerToward returns the lateral goal in slot 2, and the chase code stores heading, error and
     * goal in slots 0 to 2.
     */
    private int     avoidance[];

    int             contactX;
    int             contactY;
    int             contactZ;
    int             contactDepth;
    int             collisionTick;
    int             collisionOther;
    int             collisionFlags;
    /**
     * Weight used by applyImpulse; the heavier car moves less.
     */
    public int      mass;
    int             boundsLeft;
    int             boundsTop;
    int             boundsRight;
    int             boundsBottom;
    int             cornerAX;
    int             cornerAY;
    int             cornerBX;
    int             cornerBY;
    /**
     * Its sign decides which way bounceOff spins the car.
     */
    int             contactSide;
    int             contactEdge;
    /**
     * Contact normal of a car-to-car hit, used by applyImpulse.
     */
    int             contactNormalX;
    int             contactNormalY;
    int             contactPointX;
    int             contactPointY;
    int             impactX;
    int             impactY;
    public int      bonusScore;
    public boolean  bonusActive;
    /**
     * Divisor of dt * grip for the player's side grip, taken from the engine stats while steering
     * on the ground.
     */
    private int     gripDivisor;
    private int     steerHoldTime;
    private int     honkTimer;
    /**
     * Counted down by dt; while it is positive, applyEngine drops aiState 7.
     */
    private int     chaseCooldown;
    /**
     * Crash state set by bounceOff. It disables the steering branches, the spring and the forward
     * pitch kick, and is cleared when a wall push gives a non-zero yaw rate.
     */
    public boolean  crashed;
    public int      crashTimer;
    public int      crashRecovery;
    public int      gear;
    private int     lastGear;
    /**
     * Replay car: it keeps its own limits instead of the base stats, skips rubber-banding and
     * avoidance, and gets its gear from speed percent.
     */
    public boolean  isReplay;
    public int      screenX;
    public int      screenY;
    /**
     * Link in a chain of joined cars whose root has parentCar null and childCar set. Only cars
     * without a parent update speed, path progress and wall torque, and the last car of a chain is
     * drawn turned 180 degrees.
     */
    public Car      parentCar;
    public Car      childCar;
    /**
     * Only damageable AI cars take hit damage.
     */
    public boolean  damageable;
    /**
     * While positive, the player's yaw is eased toward the current segment heading.
     */
    public int      autoAlignTimer;
    public int      scoreMeter;
    public int      bonusPending;  //set when a drift combo is banked, cleared by Hud.
    public int      remaining;
    public int      rpm;
    public int      gearMinRpm[] = new int[6];
    public int      gearMaxRpm[] = new int[6];

    /**
     * Allocates the fixed scratch arrays and wheel trackers once; per-race state comes from
     * reserveBuffers.
     */
    public Car(GameScreen game)
    {
        this.game = game;
        initDefaults();
    }

    /**
     * Allocates the arrays that every other method expects to exist. carIndex -1 marks an
     * unassigned slot, and model and rX to rW stay null until reserveBuffers.
     */
    private void initDefaults()
    {
        carIndex = -1;
        matrix = new int[16];
        wheels = new Tracker[4];
        wheelPenetration = new int[4];
        offset = new int[3];
        avoidance = new int[3];
        spareHit = null;
        rX = null;
        rY = null;
        rZ = null;
        rW = null;
        model = null;
        tempWheel = new Tracker();
        transform = new Transform();
        for (int wheelIndex = 0; wheelIndex < 4; wheelIndex++)
        {
            wheels[wheelIndex] = new Tracker();
        }
    }

    /**
     * Resets every per-race field to its start value for slot index. It keeps any existing model
     * and rX to rW arrays and allocates them only when null. Call it before setPath,
     * updateSpeedLimit and placement; the defaults are maxSpeed 14000, acceleration 100, grip 85
     * and mass 112.
     */
    public final void reserveBuffers(int index)
    {
        if (model == null)
        {
            model = new CarModel(game);
        }
        carIndex = index;
        finishPosition = 0;
        path = null;
        pathLength = 0;
        pathEnd = 0;
        activePath = null;
        reservePath = null;
        steeringActive = false;
        isPlayer = false;
        honkTimer = 0;
        chaseCooldown = 0;
        braking = false;
        skidding = false;
        reversing = false;
        facingBack = false;
        onSpecialPath = false;
        disabled = false;
        behindCamera = false;
        switchingLane = false;
        laneTimer = 0;
        throttle = 0;
        boostTimer = 0;
        boostLimit = 0;
        boostDuration = 0;
        boostState = 0;
        parentCar = null;
        childCar = null;
        damageable = false;
        autoAlignTimer = 0;

        if (rX == null)
        {
            rX = new int[5];
        }

        if (rY == null)
        {
            rY = new int[5];
        }

        if (rZ == null)
        {
            rZ = new int[5];
        }

        if (rW == null)
        {
            rW = new int[5];
        }

        steerAngle = 0;
        posZ = 0;
        posY = 0;
        posX = 0;
        velZ = 0;
        velY = 0;
        velX = 0;
        yaw = 0;
        roll = 0;
        pitch = 0;
        yawRate = 0;
        rollRate = 0;
        pitchRate = 0;
        speed = 0;
        topSpeed = 0;
        wheelsInContact = 0;
        validWheels = 0;
        groundHeight = 0;
        cameraDistance = 0;
        collisionTimer = 0;
        lastHitTime = 0L;
        currentSeg = 0;
        backwardSegments = 0;
        lapNum = 0;
        segmentDelta = 0;
        segmentGap = 0;
        spareCounter = 0;
        maxSpeed = 14000;
        baseMaxSpeed = 14000;
        acceleration = 100;
        grip = 85;
        baseGrip = 85;
        rollResponse = 128;
        // Starting averageSpeed at maxSpeed means applyEngine's stuck test (average below maxSpeed
        // / 32) cannot pass until the average has decayed.
        averageSpeed = maxSpeed;
        reverseTimer = 0;
        trackSpeed = 0;
        timeSinceRender = 0;
        elapsedTime = 0;
        aiState = 0;
        stateTimer = 0;
        bestSpeedPercent = 0;
        lateralOffset = 0;
        steerTarget = 0;
        segmentProgress = 0;
        trackDirX = 0;
        trackDirY = 0;
        trackHeading = 0;
        trackCurvature = 0;
        laneOffset = 0;
        segmentDistance = 0;
        prevVelX = 0;
        prevVelY = 0;
        forwardX = 0;
        forwardY = 0;
        rightX = 0;
        rightY = 0;
        forwardSpeed = 0;
        sideSpeed = 0;
        wheelHeading = 0;
        wheelSideX = 0;
        wheelSideY = 0;
        hasBounced = false;
        contactX = 0;
        contactY = 0;
        contactZ = 0;
        contactDepth = 0;
        collisionTick = 0;
        collisionOther = 0;
        collisionFlags = 0;
        boundsLeft = 0;
        boundsTop = 0;
        boundsRight = 0;
        boundsBottom = 0;
        cornerAX = 0;
        cornerAY = 0;
        cornerBX = 0;
        cornerBY = 0;
        contactSide = 0;
        contactEdge = 0;
        contactNormalX = 0;
        contactNormalY = 0;
        contactPointX = 0;
        contactPointY = 0;
        impactX = 0;
        impactY = 0;
        crashed = false;
        crashTimer = 0;
        crashRecovery = 0;
        recoveryTimer = 0;
        spareValue = 0;
        gripDivisor = 0;
        steerHoldTime = 0;
        mass = 112;
        highSpeed = false;
        isReplay = false;
        travelSpeed = 0;
        suspensionVel = 0;
        steerBias = 0;
        drifting = false;
        contactTime = 0;
        damage = 0;
        damageScale = 1.0F;
        bonusScore = 0;
        bonusActive = false;
        raceDone = false;
        comboTotal = 0L;
        comboAccum = 0L;
        comboStart = 0L;
        comboEnd = 0L;
        // The multiplier starts at 1 so that the first stretch of slide time counts once.
        comboMultiplier = 1L;
        comboNextStep = 0L;
        comboStepInterval = 0L;
        comboMaxMultiplier = 0L;
        comboBest = 0;
        comboLevel = 0L;
        lastWallHitTime = 0;
        if (spareHit == null)
        {
            spareHit = new Tracker();
        }
    }

    /**
     * Stores the path array by reference, together with its segment count and finish segment.
     */
    public final void setPath(short[] pathData, int length, int startSegment, int end)
    {
        path = pathData;
        pathLength = length;
        pathEnd = end;
    }

    /**
     * Sets race speed and grip. For entry types 0, 5 and 6, cars that are neither chase cars nor
     * on a special path take their top speed from the engine stats. Every non-player car then gets
     * grip times 4/3, and speed times 3/4 in type 5 or 5/4 otherwise: 14000 becomes 10500 or
     * 17500, and grip 85 becomes 113. The AI scaling multiplies the current values, so a second
     * call compounds them unless the first branch reloads them.
     */
    public final void updateSpeedLimit()
    {
        if (!steeringActive && !onSpecialPath && (game.race.entryType == 0 || game.race.entryType == 5 || game.race.entryType == 6) && model.carState != null)
        {
            maxSpeed = model.carData.engineStats[model.carState.engineIndex].topSpeed;
            baseMaxSpeed = maxSpeed;
        }
        if (!isPlayer)
        {
            if (game.race.entryType == 5)
            {
                maxSpeed = maxSpeed * 3 / 4;
                baseMaxSpeed = maxSpeed;
                grip = (grip << 2) / 3;
                baseGrip = grip;
                return;
            }
            maxSpeed = maxSpeed * 5 / 4;
            baseMaxSpeed = maxSpeed;
            grip = (grip << 2) / 3;
            baseGrip = grip;
        }
    }

    /**
     * Drops the references to the per-car arrays and the model. reserveBuffers re-creates only the
     * model, rX to rW and spareHit; matrix, wheels, offset, avoidance and wheelPenetration come
     * only from the constructor, so a released car cannot be simulated again.
     */
    public final void releaseBuffers()
    {
        if (matrix != null)
        {
            matrix = null;
        }
        if (wheels != null)
        {
            wheels = null;
        }
        if (wheelPenetration != null)
        {
            wheelPenetration = null;
        }
        if (offset != null)
        {
            offset = null;
        }
        if (avoidance != null)
        {
            avoidance = null;
        }
        if (spareHit != null)
        {
            spareHit = null;
        }
        if (model != null)
        {
            model = null;
        }
        if (rX != null)
        {
            rX = null;
        }
        if (rY != null)
        {
            rY = null;
        }

        if (rZ != null)
        {
            rZ = null;
        }

        if (rW != null)
        {
            rW = null;
        }
    }

    /**
     * Clears the wheel trackers, snaps currentSeg to the nearest path point and faces the car
     * along it. Path headings are 16-bit; adding 16384 (a quarter turn) and shifting left 8 gives
     * yaw's 24-bit form, so heading 0 becomes yaw 4194304.
     */
    public final void refreshWheels()
    {
        wheels[0].reset();
        wheels[1].reset();
        wheels[2].reset();
        wheels[3].reset();
        currentSeg = findNearestSegment();
        yaw = (path[currentSeg * 5 + 2] & 0xffff) + 16384 << 8;
    }

    /**
     * Drops the car at rest on segment index. Callers set posX and posY first, because this method
     * only moves the wheel trackers. Path x and y reach terrain space by a shift left of 12 (4 to
     * position units, 8 more to terrain), y is negated, and path[+3] gives the starting triangle;
     * one height sample serves all four wheels.
     */
    public final void placeWheelsAt(int index)
    {
        wheels[0].triangle = path[index * 5 + 3];
        wheels[0].x = path[index * 5] << 12;
        wheels[0].y = -path[index * 5 + 1] << 12;
        wheels[1].triangle = path[index * 5 + 3];
        wheels[1].x = path[index * 5] << 12;
        wheels[1].y = -path[index * 5 + 1] << 12;
        wheels[2].triangle = path[index * 5 + 3];
        wheels[2].x = path[index * 5] << 12;
        wheels[2].y = -path[index * 5 + 1] << 12;
        wheels[3].triangle = path[index * 5 + 3];
        wheels[3].x = path[index * 5] << 12;
        wheels[3].y = -path[index * 5 + 1] << 12;
        game.terrain.sampleHeight(wheels[0]);
        wheels[1].height = wheels[0].height;
        wheels[2].height = wheels[0].height;
        wheels[3].height = wheels[0].height;
        suspensionVel = 0;
        posZ = wheels[0].height >> 8;
        groundHeight = posZ;
        wheelsInContact = 0;
        pitch = 0;
        roll = 0;
        pitchRate = 0;
        rollRate = 0;
        yawRate = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        trackSpeed = 0;
        // Two settle passes with dt 100, each followed by clearing velocities and rates, so the
        // car sinks onto the spring rest height without moving away. groundHeight is set to posZ
        // before the second pass so the spring sees no ground motion.
        updatePhysics(100, 655);
        simulatePhysics(100, 655);
        pitchRate = 0;
        rollRate = 0;
        yawRate = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        groundHeight = posZ;
        updatePhysics(100, 655);
        simulatePhysics(100, 655);
        pitchRate = 0;
        rollRate = 0;
        yawRate = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        suspensionVel = 0;
    }

    /**
     * Integrates one step of length dt. It reads the previous transform, probes each wheel corner,
     * turns wall pushes into velocity, spin and damage, runs the suspension and tilt, rebuilds the
     * transform and, for the player, pushes the car away from walls between its wheels. stiffness
     * scales the wall push; placeWheelsAt passes 655.
     */
    public final void simulatePhysics(int dt, int stiffness)
    {
        if (disabled)
        {
            return;
        }

        // The Transform still holds the pose from the previous updateTransform.
        // game.renderer.scratchMatrix is a shared float buffer, and each entry is scaled by 65536
        // into 16.16.
        transform.get(game.renderer.scratchMatrix);
        for (int matIndex = 0; matIndex < 16; matIndex++)
        {
            matrix[matIndex] = (int) (game.renderer.scratchMatrix[matIndex] * 65536.0F);
        }

        // car axes in 16.16 fixed point taken from the transform
        int lengthX = matrix[8];
        // The axes come from the matrix with the y/z swap of updateTransform, which puts posZ on
        // the transform's y.
        int lengthY = -matrix[10];
        int lengthZ = -matrix[6];
        int widthX = matrix[0];
        int widthY = -matrix[2];
        int widthZ = matrix[4];
        // Corner height below the body centre. Any negative matrix[5] (car upside down) shifts
        // right to -1, giving 70 + 350 = 420.
        int rideHeight = 70;
        if (matrix[5] < 0)
        {
            rideHeight = 70 + (matrix[5] >> 16) * -350;
        }
        int cornerX = 0;
        int cornerY = 0;
        int cornerZ = 0;
        int heightSum = 0;
        int penetratingWheels = 0;
        int validWheelCount = 0;
        // Corners are probed at the position one step ahead.
        int nextX = posX + (velX * dt >> 10);
        int nextY = posY + (velY * dt >> 10);

        for (int wheel = 0; wheel < 4; wheel++)
        {
            offset[0] = cornerX;
            offset[1] = cornerY;
            offset[2] = cornerZ;
            int halfLength = model.getLength();
            int halfWidth = model.getWidth();
            int cornerOffsetX;
            int cornerOffsetY;
            int cornerOffsetZ;
            switch (wheel)
            {
                case 0:
                    // Wheels 0 and 1 take +halfLength along the length axis and wheels 2 and 3 take
                    // -halfLength. Even wheels take +halfWidth along the width axis. The pitch and
                    // roll code below depends on this pairing: 0/1 against 2/3, and 0/2 against
                    // 1/3.
                    cornerOffsetX = lengthX * halfLength + widthX * halfWidth >> 16;
                    cornerOffsetY = lengthY * halfLength + widthY * halfWidth >> 16;
                    cornerOffsetZ = lengthZ * halfLength + widthZ * halfWidth >> 16;
                    break;
                case 1:
                    cornerOffsetX = lengthX * halfLength + widthX * -halfWidth >> 16;
                    cornerOffsetY = lengthY * halfLength + widthY * -halfWidth >> 16;
                    cornerOffsetZ = lengthZ * halfLength + widthZ * -halfWidth >> 16;
                    break;
                case 2:
                    cornerOffsetX = lengthX * -halfLength + widthX * halfWidth >> 16;
                    cornerOffsetY = lengthY * -halfLength + widthY * halfWidth >> 16;
                    cornerOffsetZ = lengthZ * -halfLength + widthZ * halfWidth >> 16;
                    break;
                default:
                    cornerOffsetX = lengthX * -halfLength + widthX * -halfWidth >> 16;
                    cornerOffsetY = lengthY * -halfLength + widthY * -halfWidth >> 16;
                    cornerOffsetZ = lengthZ * -halfLength + widthZ * -halfWidth >> 16;
                    break;
            }
            offset[0] = cornerOffsetX;
            offset[1] = cornerOffsetY;
            // Corner height: the rotated offset, plus the body height less the ride height, plus
            // this step's vertical motion.
            offset[2] = cornerOffsetZ + (posZ - rideHeight) + (velZ * dt >> 10);
            cornerX = offset[0];
            cornerY = offset[1];
            cornerZ = offset[2];
            wheelPenetration[wheel] = 0;
            int wheelX = nextX + cornerX;
            int wheelY = nextY + cornerY;
            // Terrain space uses x shifted left 8 and the car's y negated and shifted left 8.
            // traceTo writes the resolved, wall-free point back into the wheel hit.
            game.terrain.traceTo(wheelX << 8, -wheelY << 8, wheels[wheel]);
            // A triangle of -1 means the probe found no ground; such a wheel adds nothing to
            // penetration, height or pushes.
            if (wheels[wheel].triangle != -1)
            {
                int groundZ = wheels[wheel].height >> 8;
                if (cornerZ < groundZ)
                {
                    penetratingWheels++;
                    wheelPenetration[wheel] = groundZ - cornerZ;
                }
                validWheelCount++;
                heightSum += groundZ;
                // How far traceTo moved the probe out of a wall. In open ground it is 0, which
                // gives no impulse.
                int pushX = (wheelX << 8) - wheels[wheel].x;
                int pushY = (wheelY << 8) + wheels[wheel].y;
                // Scaling example: with stiffness 655, a push of 25600 (100 position units shifted
                // by 8) becomes (400 * 655) >> 8 = 1023 taken off velocity.
                int impulseX = (pushX >> 6) * stiffness >> 8;
                int impulseY = (pushY >> 6) * stiffness >> 8;
                velX -= impulseX;
                velY -= impulseY;
                if (impulseX != 0 || impulseY != 0)
                {
                    int impact;
                    // Damage needs the squared impulse, shifted right 13, to exceed 1000, which
                    // takes about 2862 along one axis; the 1023 above gives only 127.
                    if ((impact = impulseX * impulseX + impulseY * impulseY >> 13) > 1000)
                    {
                        applyHitDamage(impact, null);
                    }
                    // Any push blocks drift scoring for hitCooldown and drops the combo multiplier
                    // back to 1.
                    lastHitTime = game.worldTime + hitCooldown;
                    comboMultiplier = 1L;
                }

                // Only cars without a parent are turned by wall pushes.
                if (parentCar == null)
                {
                    // Cross product of the corner offset and the push. Rear corners (2 and 3) turn
                    // the car one eighth as much.
                    int torque = (impulseY * cornerX - impulseX * cornerY) * 30 >> 14;
                    if (wheel >= 2)
                    {
                        torque >>= 3;
                    }
                    int newYawRate = torque + yawRate;
                    // The new rate is kept only if it has the same sign as the push's torque. A
                    // push that would merely slow the spin without reversing it is dropped, while
                    // one that reverses or speeds it up replaces yawRate.
                    if ((impulseX | impulseY) != 0)
                    {
                        boolean hit = false;
                        if (newYawRate > 0)
                        {
                            hit = true;
                            collisionTimer = 1024;
                            if (wheelsInContact >= 0 && yawRate < newYawRate)
                            {
                                yawRate = newYawRate;
                            }
                        } else if (newYawRate < 0)
                        {
                            hit = true;
                            collisionTimer = 1024;
                            if (wheelsInContact >= 0 && yawRate > newYawRate)
                            {
                                yawRate = newYawRate;
                            }
                        }
                        // Any wall push that yields a non-zero rate ends a crash and sets
                        // game.frozen back to false.
                        if (crashed && hit)
                        {
                            crashed = false;
                            crashTimer = 0;
                            crashRecovery = 0;
                            game.frozen = false;
                        }
                    }
                }
            }
            // Velocity has changed, so the next corner is probed from the corrected position.
            nextX = posX + (velX * dt >> 10);
            nextY = posY + (velY * dt >> 10);
        }

        if (penetratingWheels > 0)
        {
            contactTime += dt;
            if (contactTime > 100000)
            {
                contactTime = 100000;
            }
        } else
        {
            contactTime = 0;
        }

        // While any player wheel is below ground, game.bonusCount, autoSteer and the mode preset
        // are set on every step. game.bonus is set only on the first such step after a gap of more
        // than 100.
        if (isPlayer && penetratingWheels > 0)
        {
            if (lastWallHitTime < game.worldTime - 100)
            {
                game.bonus = 1000;
            }

            game.bonusCount = 0;
            game.autoSteer = true;
            game.applyModePreset();
            lastWallHitTime = game.worldTime;
        }

        // Replay cars keep the limits they were given; all other cars get the updateSpeedLimit
        // values back each step.
        if (!isReplay)
        {
            maxSpeed = baseMaxSpeed;
            grip = baseGrip;
        }

        // Position commits to the last probe position, which includes every wall correction.
        posX = nextX;
        posY = nextY;
        suspension:
        {
            if (!crashed)
            {
                int groundZ = heightSum;
                // Ground handling runs only when all four probes found ground; otherwise height
                // and vertical speed are left as they are this step.
                if (validWheelCount == 4)
                {
                    groundZ >>= 2;
                    int minClearance = 16;
                    // matrix[5] is the cosine of the tilt in 16.16, so a value below 32768 means
                    // the car is tilted past 60 degrees.
                    if (matrix[5] < 32768)
                    {
                        // upside down: slow down and reset after a while
                        minClearance = -200;
                        velX = (int) (velX * 0.92F);
                        velY = (int) (velY * 0.92F);
                        game.keyStates = 0;
                        game.flipTimer += dt;
                        // After 4000 of time upside down, the car is put back on the current
                        // segment's point with level pitch and roll; yaw is kept.
                        if (game.flipTimer > 4000)
                        {
                            pitchRate = 0;
                            pitch = 0;
                            rollRate = 0;
                            roll = 0;
                            game.flipTimer = 0;
                            posX = path[currentSeg * 5] << 4;
                            posY = path[currentSeg * 5 + 1] << 4;
                            placeWheelsAt(currentSeg);
                            break suspension;
                        }
                    } else
                    {
                        game.flipTimer = 0;
                    }
                    // The spring runs only when the previous step also had four valid wheels, so
                    // groundHeight holds a real previous height.
                    if (validWheels == 4 && penetratingWheels > 0)
                    {
                        // damped spring between the body and the ground
                        int groundVel = (groundZ - groundHeight) * stiffness >> 6;
                        if (highSpeed && !isReplay)
                        {
                            suspensionVel = groundVel;
                        }
                        // Rest height is 8 below the average ground. The spring is solved in
                        // closed form for the whole step: the offset from rest and the relative
                        // speed are rotated by the cos and sin of the step angle and scaled by the
                        // exponential decay.
                        int restHeight = groundZ - 8;
                        int relVel = (velZ - groundVel) << 8;
                        int relHeight = (posZ - restHeight) << 8;
                        int dampedVel = ((relVel << 8) + relHeight * 78) / 1963;
                        int expArg;
                        // The exponent is -5000 per time unit, so dt 100 gives -500000; the clamp
                        // applies once dt exceeds 208 (4 * 1040384 / 20000 = 208.08).
                        if ((expArg = dt * -20000 >> 2) < -1040384)
                        {
                            expArg = -1040384;
                        }
                        int decayFactor = game.fastExp(expArg);
                        int cosStep = game.cos(dt * 80000 >> 10);
                        int sinStep = game.sin(dt * 80000 >> 10);
                        int newRelHeight;
                        // Compression is limited to -2500, which is about 10 units after >> 8.
                        if ((newRelHeight = decayFactor * (relHeight * cosStep + dampedVel * sinStep >> 16) >> 14) < -2500)
                        {
                            newRelHeight = -2500;
                        }
                        int newRelVel = newRelHeight * -78 + (decayFactor * 1963 >> 12) * (-relHeight * sinStep + dampedVel * cosStep >> 18) >> 8;
                        int heightOffset = newRelHeight >> 8;
                        int velOffset = newRelVel >> 8;
                        int springZ = heightOffset + restHeight;
                        int springVel = velOffset + groundVel;
                        // Free-fall position for the step: dt 100 drops 34 (3584 * 10000 >> 20) on
                        // top of velZ * dt >> 10. If the spring would put the car lower than
                        // falling would, the car falls instead, so the spring never pulls it down.
                        int fallZ = posZ + (velZ * dt >> 10) - (dt * 3584 * dt >> 20);
                        if (springZ < fallZ)
                        {
                            posZ = fallZ;
                            velZ -= dt * 3584 >> 10;
                        } else
                        {
                            velZ = springVel;
                            posZ = springZ;
                        }
                        // Floor: the body may sink at most minClearance below the ground (16
                        // normally, while -200 keeps a flipped car 200 above it). When the floor
                        // holds the car, its vertical speed is raised to at least the ground's.
                        if (posZ < groundZ - minClearance)
                        {
                            posZ = groundZ - minClearance;
                            if (velZ < groundVel)
                            {
                                velZ = groundVel;
                            }
                        }
                    } else
                    {
                        // Airborne, or on the first step with four valid wheels: gravity only,
                        // then the same floor.
                        posZ += (velZ * dt >> 10) - (dt * 3584 * dt >> 20);
                        velZ -= dt * 3584 >> 10;
                        if (posZ < groundZ - minClearance)
                        {
                            posZ = groundZ - minClearance;
                        }
                    }
                }
                validWheels = validWheelCount;
                groundHeight = groundZ;
                wheelsInContact = penetratingWheels;
                // Beyond 45 degrees of pitch the tilt signs flip. Front corners (0 and 1) sitting
                // deeper than rear ones raise pitchRate, and even corners (0 and 2) sitting deeper
                // than odd ones raise rollRate.
                if (Math.abs(pitch) > 2097152)
                {
                    pitchRate -= (wheelPenetration[0] - wheelPenetration[2] + (wheelPenetration[1] - wheelPenetration[3])) * dt >> 2;
                    if (Math.abs(roll) < 2097152)
                    {
                        rollRate -= (wheelPenetration[0] - wheelPenetration[1] + (wheelPenetration[2] - wheelPenetration[3])) * dt >> 1;
                    } else
                    {
                        rollRate += (wheelPenetration[0] - wheelPenetration[1] + (wheelPenetration[2] - wheelPenetration[3])) * dt >> 1;
                    }
                } else
                {
                    pitchRate += (wheelPenetration[0] - wheelPenetration[2] + (wheelPenetration[1] - wheelPenetration[3])) * dt >> 2;
                    if (Math.abs(roll) > 2097152)
                    {
                        rollRate -= (wheelPenetration[0] - wheelPenetration[1] + (wheelPenetration[2] - wheelPenetration[3])) * dt >> 1;
                    } else
                    {
                        rollRate += (wheelPenetration[0] - wheelPenetration[1] + (wheelPenetration[2] - wheelPenetration[3])) * dt >> 1;
                    }
                }
                // Upright cars damp pitch and roll strongly on the ground and weakly in the air,
                // where the rates are also capped at plus or minus 3000. Inverted cars are damped
                // in proportion to the number of corners in the ground.
                if (matrix[5] > 0)
                {
                    if (contactTime > 0)
                    {
                        pitchRate = pitchRate * game.decay(-dt * 40) >> 16;
                        rollRate = rollRate * game.decay(-dt * 30) >> 16;
                    } else
                    {
                        pitchRate = pitchRate * game.decay(-dt << 1) >> 16;
                        rollRate = rollRate * game.decay(-dt << 1) >> 16;
                        if (rollRate > 3000)
                        {
                            rollRate = 3000;
                        } else if (rollRate < -3000)
                        {
                            rollRate = -3000;
                        }
                        if (pitchRate > 3000)
                        {
                            pitchRate = 3000;
                        } else if (pitchRate < -3000)
                        {
                            pitchRate = -3000;
                        }
                    }
                } else
                {
                    pitchRate = pitchRate * game.decay(-dt * 20 * penetratingWheels) >> 16;
                    rollRate = rollRate * game.decay(-dt * 10 * penetratingWheels) >> 16;
                }
            }
        }
        // Rebuilds the transform now so that render and the next step see the new pose.
        updateTransform();
        if (isPlayer)
        {
            // push the car away from walls that block the wheel edges
            int sinYaw = -game.sin(yaw >> 8);
            // Each check traces from one wheel tracker toward another; a wall across that line
            // makes the traced point differ, and the car is pushed by 10 * dt >> 14 of a unit
            // vector. A blocked 0-1 edge pushes against forward, a blocked 2-3 edge pushes along
            // forward, and the 0-2 and 1-3 side edges push sideways.
            int cosYaw = -game.cos(yaw >> 8);
            int negSin = -sinYaw;
            int blocked = 0;
            tempWheel.x = wheels[0].x;
            tempWheel.y = wheels[0].y;
            tempWheel.height = wheels[0].height;
            tempWheel.triangle = wheels[0].triangle;
            game.terrain.traceTo(wheels[1].x, wheels[1].y, tempWheel);
            if (tempWheel.x != wheels[1].x || tempWheel.y != wheels[1].y)
            {
                velX -= sinYaw * 10 * dt >> 14;
                velY -= cosYaw * 10 * dt >> 14;
                blocked = 1;
            }
            tempWheel.x = wheels[2].x;
            tempWheel.y = wheels[2].y;
            tempWheel.height = wheels[2].height;
            tempWheel.triangle = wheels[2].triangle;
            game.terrain.traceTo(wheels[3].x, wheels[3].y, tempWheel);
            if (tempWheel.x != wheels[3].x || tempWheel.y != wheels[3].y)
            {
                velX += sinYaw * 10 * dt >> 14;
                velY += cosYaw * 10 * dt >> 14;
                blocked |= 2;
            }
            tempWheel.x = wheels[0].x;
            tempWheel.y = wheels[0].y;
            tempWheel.height = wheels[0].height;
            tempWheel.triangle = wheels[0].triangle;
            game.terrain.traceTo(wheels[2].x, wheels[2].y, tempWheel);
            if (tempWheel.x != wheels[2].x || tempWheel.y != wheels[2].y)
            {
                velX += cosYaw * 10 * dt >> 14;
                velY += negSin * 10 * dt >> 14;
                blocked |= 4;
            }
            tempWheel.x = wheels[1].x;
            tempWheel.y = wheels[1].y;
            tempWheel.height = wheels[1].height;
            tempWheel.triangle = wheels[1].triangle;
            game.terrain.traceTo(wheels[3].x, wheels[3].y, tempWheel);
            if (tempWheel.x != wheels[3].x || tempWheel.y != wheels[3].y)
            {
                velX -= cosYaw * 10 * dt >> 14;
                velY -= negSin * 10 * dt >> 14;
                blocked |= 8;
            }

            // Staying blocked for more than 4000 of game.wallTimer resets the car onto the current
            // segment, facing along the path; any unblocked step resets the timer.
            if (blocked != 0)
            {
                game.wallTimer += dt;
                if (game.wallTimer > 4000)
                {
                    posX = path[currentSeg * 5] << 4;
                    posY = path[currentSeg * 5 + 1] << 4;
                    yaw = (path[currentSeg * 5 + 2] & 0xffff) + 16384 << 8;
                    placeWheelsAt(currentSeg);
                    return;
                }
            } else
            {
                game.wallTimer = 0;
            }
        }
    }

    /**
     * Linear scan for the path point nearest posX and posY. Offsets are shifted right 4 before
     * squaring, ties keep the lowest index, and an empty path returns 0.
     */
    public final int findNearestSegment()
    {
        int bestIndex = 0;
        int bestDist = 1073741824;
        for (int seg = 0; seg < pathLength; seg++)
        {
            int dx = posX - (path[seg * 5] << 4);
            int dy = posY - (path[seg * 5 + 1] << 4);
            int dist = (dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4);
            if (bestDist > dist)
            {
                bestDist = dist;
                bestIndex = seg;
            }
        }
        return bestIndex;
    }

    /**
     * True while sliding: sideways speed over 2000, forward speed over 3500 in either direction,
     * and no wall push within hitCooldown. It drives the drift combo.
     */
    private boolean isSlidingFast()
    {
        if (Math.abs(sideSpeed) > 2000 && Math.abs(speed) > 3500 && lastHitTime < game.worldTime)
        {
            return true;
        }
        return false;
    }

    /**
     * Per-tick driving step, run before simulatePhysics. It handles path progress, steering,
     * throttle, grip, tilt from acceleration, combo scoring and boost timing.
     */
    public final void updatePhysics(int dt, int scale)
    {
        if (isPlayer && autoAlignTimer > 0)
        {
            autoAlignTimer -= dt;
            int targetYaw;
            // The target yaw is the segment heading plus a quarter turn in 24-bit form, brought
            // down into one turn. stepTowardAngle moves yaw toward it at a rate of dt / 320.
            for (targetYaw = (path[currentSeg * 5 + 2] << 8) + 4194304; targetYaw > 16777216; targetYaw -= 16777216)
            {
            }
            yaw += GameScreen.stepTowardAngle(yaw, targetYaw, dt / 320.0F);
        }

        if (isReplay)
        {
            // Replay cars take their gear from getSpeedPercent bands split at 25, 50, 75 and 95.
            int percent;
            if ((percent = getSpeedPercent()) > 0 && percent < 25)
            {
                gear = 1;
            } else if (percent > 25 && percent < 50)
            {
                gear = 2;
            } else if (percent > 50 && percent < 75)
            {
                gear = 3;
            } else if (percent > 75 && percent < 95)
            {
                gear = 4;
            } else if (percent > 95)
            {
                gear = 5;
            } else
            {
                gear = 0;
            }
            lastGear = gear;
        }

        if (honkTimer > 0)
        {
            honkTimer -= dt;
        }
        if (chaseCooldown > 0)
        {
            chaseCooldown -= dt;
        }
        // updateAxes must run first. It snapshots velocity for the acceleration measured at the
        // end of this method, and it sets the forward, side and wheel vectors used below.
        updateAxes();
        stateTimer += dt;
        timeSinceRender += dt;
        elapsedTime += dt;
        model.wheelSpin += forwardSpeed;
        model.steerAngle = steerAngle;
        for (int wheelIndex = 0; wheelIndex < 4; wheelIndex++)
        {
            int wheelTilt;
            // Wheel drop for the model: depth less 80, clamped to plus or minus 36.
            if ((wheelTilt = wheelPenetration[wheelIndex] - 70 - 10) > 36)
            {
                wheelTilt = 36;
            } else if (wheelTilt < -36)
            {
                wheelTilt = -36;
            }
            model.wheelOffsets[wheelIndex] = (short) wheelTilt;
        }

        if (topSpeed < forwardSpeed)
        {
            topSpeed = forwardSpeed;
        }
        if (parentCar == null)
        {
            speed = forwardSpeed;
        }
        if (getSpeedPercent() > bestSpeedPercent)
        {
            bestSpeedPercent = getSpeedPercent();
        }
        // Example: an average of 14000 and a forwardSpeed of 6000 give (14000 * 224 + 192000) >> 8
        // = 13000.
        averageSpeed = averageSpeed * 224 + (forwardSpeed << 5) >> 8;
        if (parentCar == null)
        {
            // Cars in a chain behind a root do not track the path themselves.
            updateAiPath(dt);
        }

        if (onSpecialPath)
        {
            int mainSeg;
            // Special paths store their main-path segment in the fifth slot, with negative entries
            // encoding -n - 1, so -3 means segment 2. The lateral offset is then measured from
            // that main-path segment.
            if ((mainSeg = path[currentSeg * 5 + 4]) < 0)
            {
                mainSeg = -mainSeg - 1;
            }
            segmentGap = mainSeg - game.cars[0].currentSeg;
            short segAngle = game.mainPath[mainSeg * 5 + 2];
            int segOffsetX = posX - (game.mainPath[mainSeg * 5] << 4);
            int segOffsetY = posY - (game.mainPath[mainSeg * 5 + 1] << 4);
            lateralOffset = segOffsetX * (-game.sinByte(-segAngle >> 8) >> 4) - segOffsetY * (-game.cosByte(-segAngle >> 8) >> 4) >> 10;
            segmentProgress = 0;
        } else
        {
            segmentGap = currentSeg - game.cars[0].currentSeg;
        }
        // Wraps into plus or minus half a lap: with 200 segments, a gap of 150 becomes -50.
        if (segmentGap > pathLength >> 1)
        {
            segmentGap -= pathLength;
        } else if (segmentGap < -pathLength >> 1)
        {
            segmentGap += pathLength;
        }

        // facingBack turns around the track frame that updateAiPath computed for this tick.
        // trackSpeed is a smoothed speed along the track (200/256 old, 56/256 new); it must pass
        // -64 to set facingBack and +64 in the turned frame to clear it, so small wobbles do not
        // flip it.
        if (facingBack)
        {
            trackDirX = -trackDirX;
            trackDirY = -trackDirY;
            laneOffset = -laneOffset;
            trackHeading += 32768;
            lateralOffset = -lateralOffset;
            trackSpeed = trackSpeed * 200 + (velX * trackDirX + velY * trackDirY >> 10) * 56;
            trackSpeed >>= 8;
            if (trackSpeed > 64)
            {
                facingBack = false;
            }
        } else
        {
            trackSpeed = trackSpeed * 200 + (velX * trackDirX + velY * trackDirY >> 10) * 56;
            trackSpeed >>= 8;
            if (trackSpeed < -64)
            {
                facingBack = true;
            }
        }

        // Reversing AI cars turn the frame as well, so when both flags are set the two flips
        // cancel.
        if (reversing)
        {
            trackDirX = -trackDirX;
            trackDirY = -trackDirY;
            laneOffset = -laneOffset;
            trackHeading += 32768;
        }
        trackHeading &= 0xffff;
        // wasDrifting holds the previous tick's value, and it chooses the handling branch below.
        boolean wasDrifting = drifting;
        if (highSpeed)
        {
            // Drift mode ends when speed falls below 1024 with the brake held, and starts above
            // 1024 when the car is neither skidding nor braking. The brake group is key bit 2, bit
            // 0x1000000 and touch regions -2, -5 and -6.
            if (speed < 1024 && ((game.keyStates & 2) == 2 || (game.keyStates & 0x1000000) == 16777216 || game.isRegionHit(-2) || game.isRegionHit(-5)
                    || game.isRegionHit(-6)))
            {
                drifting = false;
            } else if (!drifting && speed > 1024 && !skidding && (game.keyStates & 2) != 2 && (game.keyStates & 0x1000000) != 16777216
                    && !game.isRegionHit(-2) && !game.isRegionHit(-5) && !game.isRegionHit(-6))
            {
                drifting = true;
            }
        }
        if (!isPlayer && game.race.entryType == 1)
        {
            if (speed < 4096)
            {
                highSpeed = false;
            } else
            {
                highSpeed = true;
            }
        }
        if (isPlayer)
        {
            if (!crashed)
            {
                if (highSpeed && wasDrifting)
                {
                    applyTractionForces(dt);
                } else
                {
                    if (wheelsInContact >= 1)
                    {
                        // Steering damping comes from the engine stats. With throttle at or below
                        // 0 it rises by 12 * (-throttle >> 4), shifted right by steerShift - 4.
                        int damping = model.carData.engineStats[model.carState.engineIndex].steerDamping;
                        if (throttle <= 0)
                        {
                            damping += 12 * (-throttle >> 4) >> model.carData.engineStats[model.carState.engineIndex].steerShift - 4;
                        }
                        int steerLimit;
                        // Steering limit. In drift mode it is 5120 scaled by forward speed up to
                        // 1024. Otherwise it is (1104000 - |forwardSpeed| * 44) >> 8, scaled by
                        // grip / 64 and capped by maxSteer: with grip 85, speed 0 gives 5726 and
                        // speed 14000 gives 2531 before the cap.
                        if (highSpeed)
                        {
                            int factor;
                            if ((factor = forwardSpeed >> 2) > 256)
                            {
                                factor = 256;
                            } else if (factor < -256)
                            {
                                factor = -256;
                            }
                            steerLimit = factor * 5120 >> 8;
                        } else
                        {
                            int maxSteer;
                            if ((maxSteer = (1104000 - Math.abs(forwardSpeed) * 44 >> 8) * grip >> 6)
                                    > model.carData.engineStats[model.carState.engineIndex].maxSteer)
                            {
                                maxSteer = model.carData.engineStats[model.carState.engineIndex].maxSteer;
                            }
                            int factor;
                            if ((factor = forwardSpeed >> 2) > 256)
                            {
                                factor = 256;
                            } else if (factor < -256)
                            {
                                factor = -256;
                            }
                            int limit = maxSteer * factor >> 8;
                            if (throttle <= 0
                                    && (limit += limit * (-throttle >> 4) >> model.carData.engineStats[model.carState.engineIndex].steerShift - 3) > model.carData.engineStats[model.carState.engineIndex].maxSteer)
                            {
                                limit = model.carData.engineStats[model.carState.engineIndex].maxSteer;
                            }
                            steerLimit = limit;
                        }
                        int steerInput = steerLimit;
                        // The first steering group is bit 4, bit 0x100000 and regions -3 and -6;
                        // the second group is bit 8, bit 0x400000 and regions -4 and -5. With
                        // neither group held, steerAngle decays toward 0.
                        if ((game.keyStates & 4) != 4 && (game.keyStates & 0x100000) != 1048576 && !game.isRegionHit(-3)
                                && !game.isRegionHit(-6))
                        {
                            if ((game.keyStates & 8) != 8 && (game.keyStates & 0x400000) != 4194304 && !game.isRegionHit(-4)
                                    && !game.isRegionHit(-5))
                            {
                                steerAngle = steerAngle * game.decay(-dt * 20) >> 16;
                                steerHoldTime -= dt << 1;
                            } else
                            {
                                // steerAngle moves toward -steerInput by exponential approach: add
                                // the target, scale by the decay, subtract the target. For
                                // example, steerAngle 0 with steerInput 4000 and a decay of one
                                // half gives -2000. A positive yawRate adds to the input, capped
                                // at maxSteer.
                                if (yawRate > 0)
                                {
                                    steerInput += yawRate << 1;
                                }
                                if (steerInput > model.carData.engineStats[model.carState.engineIndex].maxSteer)
                                {
                                    steerInput = model.carData.engineStats[model.carState.engineIndex].maxSteer;
                                }
                                steerAngle += steerInput;
                                steerAngle = steerAngle * game.decay(-dt * damping) >> 16;
                                steerAngle -= steerInput;
                            }
                        } else
                        {
                            // Mirror of the branch above: steerAngle approaches +steerInput, and a
                            // negative yawRate adds to the input.
                            if (yawRate < 0)
                            {
                                steerInput -= yawRate << 1;
                            }
                            if (steerInput > model.carData.engineStats[model.carState.engineIndex].maxSteer)
                            {
                                steerInput = model.carData.engineStats[model.carState.engineIndex].maxSteer;
                            }
                            steerAngle -= steerInput;
                            steerAngle = steerAngle * game.decay(-dt * damping) >> 16;
                            steerAngle += steerInput;
                        }
                        if (steerHoldTime > 2000)
                        {
                            steerHoldTime = 2000;
                        } else if (steerHoldTime < 0)
                        {
                            steerHoldTime = 0;
                        }
                        gripDivisor = steerHoldTime > 2000 ? 9 : model.carData.engineStats[model.carState.engineIndex].gripDivisor;
                        // yawRate approaches steerAngle the same way, plus a linear pull of 4 per
                        // time unit that stops at the target.
                        yawRate -= steerAngle;
                        yawRate = yawRate * game.decay(-dt * model.carData.engineStats[model.carState.engineIndex].yawDamping) >> 16;
                        if (yawRate > 0)
                        {
                            yawRate -= dt << 2;
                            if (yawRate < 0)
                            {
                                yawRate = 0;
                            }
                        } else
                        {
                            yawRate += dt << 2;
                            if (yawRate > 0)
                            {
                                yawRate = 0;
                            }
                        }
                        yawRate += steerAngle;
                        // Counter-steer from sideways speed (80/256 of it, clamped to maxSteer).
                        // In drift mode it applies only while the brake is not held, with gain
                        // 100. Otherwise it uses gain 20 and is scaled down right after wall hits
                        // by collisionTimer.
                        if (!highSpeed || !skidding)
                        {
                            int sideSteer;
                            if ((sideSteer = sideSpeed * 80 >> 8) > model.carData.engineStats[model.carState.engineIndex].maxSteer)
                            {
                                sideSteer = model.carData.engineStats[model.carState.engineIndex].maxSteer;
                            } else if (sideSteer < -model.carData.engineStats[model.carState.engineIndex].maxSteer)
                            {
                                sideSteer = -model.carData.engineStats[model.carState.engineIndex].maxSteer;
                            }
                            if (highSpeed)
                            {
                                if ((game.keyStates & 2) != 2 && (game.keyStates & 0x1000000) != 16777216 && !game.isRegionHit(-2)
                                        && !game.isRegionHit(-5) && !game.isRegionHit(-6))
                                {
                                    yawRate -= sideSteer * dt * 100 >> 11;
                                }
                            } else
                            {
                                int scaledSteer = sideSteer * (1024 - collisionTimer) >> 10;
                                yawRate -= scaledSteer * dt * 20 >> 11;
                            }
                        }
                    } else
                    {
                        // With no wheel down, yaw rate just decays.
                        yawRate = yawRate * game.decay(-dt << 3) >> 16;
                        steerHoldTime = 0;
                    }
                }
            }
        } else if (!crashed)
        {
            if (highSpeed && wasDrifting)
            {
                applyTractionForces(dt);
            } else
            {
                // The AI steers only with two wheels down, outside state 4, and after worldTime
                // 4000.
                if (wheelsInContact >= 2 && aiState != 4 && game.worldTime > 4000)
                {
                    int desiredHeading = trackHeading;
                    if (steeringActive)
                    {
                        // The swerve states aim a quarter turn off the track heading.
                        if (aiState == 3)
                        {
                            desiredHeading += 16384;
                        } else if (aiState == 2)
                        {
                            desiredHeading -= 16384;
                        }
                    }
                    yaw &= 0xffffff;
                    int headingError;
                    // Shifts the target by a full turn so it lies within half a turn of the
                    // current heading.
                    if ((headingError = trackHeading - (yaw >> 8)) > 32768)
                    {
                        desiredHeading -= 65536;
                    } else if (headingError < -32768)
                    {
                        desiredHeading += 65536;
                    }
                    int maxTurn;
                    // The turn limit falls with speed ((1104000 - |speed| * 44) >> 8, which is
                    // 4312 at rest). It gains maxTurn / 512 when braking, triples for chase cars
                    // more than half a turn off, and never exceeds 16384; it is then scaled by
                    // speed up to 1024.
                    if ((maxTurn = 1104000 - Math.abs(forwardSpeed) * 44 >> 8) > 16384)
                    {
                        maxTurn = 16384;
                    }
                    if (braking)
                    {
                        maxTurn += maxTurn >> 9;
                    }
                    if (maxTurn > 16384)
                    {
                        maxTurn = 16384;
                    }
                    if (steeringActive && Math.abs(headingError) > 32768 && (maxTurn *= 3) > 16384)
                    {
                        maxTurn = 16384;
                    }
                    int speedFactor;
                    if ((speedFactor = Math.abs(forwardSpeed >> 2)) > 256)
                    {
                        speedFactor = 256;
                    }
                    int turnLimit = maxTurn * speedFactor >> 8;
                    int laneCorrection;
                    // Pulls the car back toward the lane line at 4 times the lane offset, within
                    // the turn limit. The pull is reversed while backing up and skipped on segment
                    // 0.
                    if ((laneCorrection = laneOffset << 2) > turnLimit)
                    {
                        laneCorrection = turnLimit;
                    } else if (laneCorrection < -turnLimit)
                    {
                        laneCorrection = -turnLimit;
                    }
                    if (reverseTimer > 0)
                    {
                        laneCorrection = -laneCorrection;
                    }
                    if (currentSeg > 0)
                    {
                        desiredHeading -= laneCorrection;
                    }

                    // Chase logic. avoidance serves as scratch for heading, error and lateral
                    // goal, and slot 2 later feeds smoothSteer.
                    if (steeringActive)
                    {
                        avoidance[0] = desiredHeading;
                        avoidance[1] = headingError;
                        avoidance[2] = 0;
                        int chaseHeading = avoidance[0];
                        int chaseError = avoidance[1];
                        int chaseSteer = avoidance[2];
                        // State 7 aims straight at car 0 through fixedAtan2 and drops any lateral
                        // goal.
                        if (aiState == 7)
                        {
                            int dx = game.cars[0].posX - posX;
                            int dy = game.cars[0].posY - posY;
                            trackHeading = (game.fixedAtan2(-dx, -dy) & 0xffffff) >> 8;
                            chaseHeading = trackHeading;
                            if ((chaseError = trackHeading - (yaw >> 8)) > 32768)
                            {
                                chaseHeading -= 65536;
                            } else if (chaseError < -32768)
                            {
                                chaseHeading += 65536;
                            }
                            steerTarget = 0;
                        } else if (!reversing)
                        {
                            if (aiState != 0 && aiState != 6)
                            {
                                if (aiState == 5)
                                {
                                    // State 5 steers toward car 0's lateral offset at twice the
                                    // difference, within game.maxAiSteer.
                                    if ((chaseSteer = game.cars[0].lateralOffset - lateralOffset << 1) > game.maxAiSteer)
                                    {
                                        chaseSteer = game.maxAiSteer;
                                    } else if (chaseSteer < -game.maxAiSteer)
                                    {
                                        chaseSteer = -game.maxAiSteer;
                                    }
                                    chaseHeading += chaseSteer;
                                    steerTarget = chaseSteer;
                                }
                            } else
                            {
                                // States 0 and 6 compare progress. gap is in 1/256 of a segment
                                // (segment difference shifted left 8 plus the progress difference
                                // shifted right 6), wrapped by half a lap. Below -90, car 0 is
                                // more than about a third of a segment behind, and this car moves
                                // onto its line.
                                int segDiff;
                                if ((segDiff = game.cars[0].currentSeg - currentSeg) < -pathLength >> 1)
                                {
                                    segDiff += pathLength;
                                } else if (segDiff > pathLength >> 1)
                                {
                                    segDiff -= pathLength;
                                }
                                int gap = (segDiff << 8) + (game.cars[0].segmentProgress - segmentProgress >> 6);
                                if (gap < -90)
                                {
                                    if (aiState == 6)
                                    {
                                        chaseSteer = game.cars[0].lateralOffset - lateralOffset << 1;
                                        int limit;
                                        // In state 6 the limit shrinks as the lead grows: gap -90
                                        // gives maxAiSteer - 23, and at a lead of 4 * maxAiSteer
                                        // the limit is 0.
                                        if ((limit = game.maxAiSteer + (gap >> 2)) < 0)
                                        {
                                            limit = 0;
                                        }
                                        if (chaseSteer > limit)
                                        {
                                            chaseSteer = limit;
                                        } else if (chaseSteer < -limit)
                                        {
                                            chaseSteer = -limit;
                                        }
                                        chaseHeading += chaseSteer;
                                        steerTarget = chaseSteer;
                                    } else
                                    {
                                        // State 0 steers halfway toward car 0's offset and leaves
                                        // steerTarget alone.
                                        if ((chaseSteer = game.cars[0].lateralOffset - lateralOffset) > game.maxAiSteer)
                                        {
                                            chaseSteer = game.maxAiSteer;
                                        } else if (chaseSteer < -game.maxAiSteer)
                                        {
                                            chaseSteer = -game.maxAiSteer;
                                        }
                                        chaseHeading += chaseSteer / 2;
                                    }
                                }
                            }
                        }
                        avoidance[0] = chaseHeading;
                        avoidance[1] = chaseError;
                        avoidance[2] = chaseSteer;
                        desiredHeading = avoidance[0];
                    } else
                    {
                        // Non-chase cars get a lateral goal from steerToward in slot 2; replay
                        // cars keep 0.
                        avoidance[2] = 0;
                        if (!isReplay)
                        {
                            steerToward();
                        }
                    }
                    int clampedSteer;
                    // Steering error is the target heading plus the smoothed lateral offset minus
                    // the current heading, clamped to the turn limit.
                    if ((clampedSteer = desiredHeading + smoothSteer(dt, avoidance[2]) - (yaw >> 8)) > turnLimit)
                    {
                        clampedSteer = turnLimit;
                    } else if (clampedSteer < -turnLimit)
                    {
                        clampedSteer = -turnLimit;
                    }
                    // A chase car sliding sideways faster than 2/3 of its forward speed enters
                    // state 8 for 2000; for example, forward 3000 and side 2100 give 6300 > 6000.
                    // While in state 8, yaw rate just decays.
                    if (steeringActive && aiState != 8 && Math.abs(sideSpeed) * 3 > Math.abs(forwardSpeed) << 1)
                    {
                        aiState = 8;
                        stateTimer = 0;
                    }
                    if (steeringActive && aiState == 8)
                    {
                        if (stateTimer > 2000)
                        {
                            aiState = 0;
                            stateTimer = 0;
                        }
                        yawRate = yawRate * game.decay(-dt << 3) >> 16;
                    } else
                    {
                        // yawRate approaches the clamped steer as in the player branch, with decay
                        // -dt * 75.
                        yawRate -= clampedSteer;
                        yawRate = yawRate * game.decay(-dt * 75) >> 16;
                        if (yawRate > 0)
                        {
                            yawRate -= dt << 2;
                            if (yawRate < 0)
                            {
                                yawRate = 0;
                            }
                        } else
                        {
                            yawRate += dt << 2;
                            if (yawRate > 0)
                            {
                                yawRate = 0;
                            }
                        }
                        yawRate += clampedSteer;
                    }
                    int corrective;
                    // Same counter-steer from sideways speed as the player's, capped at 16384.
                    if ((corrective = sideSpeed * 80 >> 8) > 16384)
                    {
                        corrective = 16384;
                    } else if (corrective < -16384)
                    {
                        corrective = -16384;
                    }
                    int scaledCorrective = corrective * (1024 - collisionTimer) >> 10;
                    yawRate -= scaledCorrective * dt * 20 >> 11;
                } else
                {
                    yawRate = yawRate * game.decay(-dt << 3) >> 16;
                }
            }
        }
        // Throttle and grip need two wheels down.
        if (wheelsInContact >= 2)
        {
            if (isPlayer)
            {
                // In drift mode applyTractionForces handles speed; here only the brake flag
                // follows the brake group.
                if (highSpeed && wasDrifting)
                {
                    braking = false;
                    skidding = false;
                    if ((game.keyStates & 2) == 2 || (game.keyStates & 0x1000000) == 16777216 || game.isRegionHit(-2)
                            || game.isRegionHit(-5) || game.isRegionHit(-6))
                    {
                        braking = true;
                    }
                } else
                {
                    braking = false;
                    skidding = false;
                    if ((game.keyStates & 2) != 2 && (game.keyStates & 0x1000000) != 16777216 && !game.isRegionHit(-2)
                            && !game.isRegionHit(-5) && !game.isRegionHit(-6))
                    {
                        // The car accelerates unless the boost group (bit 0x100, bit 0x200000, or
                        // selectedRegion -1) is active, which starts a boost after worldTime 4000
                        // when none is running. Throttle is set only while game.state is 1.
                        if ((game.keyStates & 0x100) != 256 && (game.keyStates & 0x200000) != 2097152 && game.selectedRegion != -1)
                        {
                            if (recoveryTimer > 0)
                            {
                                recoveryTimer -= dt;
                            }
                            if (game.state == 1)
                            {
                                throttle = 500000000;
                            }
                        } else if (game.worldTime > 4000 && !isReplay && boostState == 0)
                        {
                            boostTimer = boostLimit;
                            boostState = 1;
                        }
                    } else
                    {
                        // Braking: with throttle at -(1 << steerShift), the reduction below is
                        // exactly 4 per time unit.
                        throttle = -(1 << model.carData.engineStats[model.carState.engineIndex].steerShift);
                        braking = true;
                        recoveryTimer += dt;
                    }
                    if (throttle <= 0 && boostState != 1)
                    {
                        // Braking below forward speed 64 backs the car up. Speed approaches
                        // -reverseBias exponentially, the change is forced non-positive, and the
                        // car is marked as skidding rather than braking.
                        if (braking && forwardSpeed < 64)
                        {
                            int change;
                            if ((change = ((forwardSpeed + model.carData.engineStats[model.carState.engineIndex].reverseBias) * game.decay(-dt >> 1)
                                    >> 16) - model.carData.engineStats[model.carState.engineIndex].reverseBias - forwardSpeed) > 0)
                            {
                                change = -change;
                            }
                            velX += forwardX * change >> 14;
                            velY += forwardY * change >> 14;
                            skidding = true;
                            braking = false;
                        } else if (forwardSpeed > 0)
                        {
                            int reduce;
                            // Otherwise speed drops toward 0 by (4 * dt * -throttle) >> steerShift
                            // without crossing it, which is 400 at dt 100.
                            if ((reduce = (dt << 2) * -throttle >> model.carData.engineStats[model.carState.engineIndex].steerShift) > forwardSpeed)
                            {
                                reduce = forwardSpeed;
                            }
                            velX -= forwardX * reduce >> 14;
                            velY -= forwardY * reduce >> 14;
                        } else if (forwardSpeed < 0)
                        {
                            int reduce;
                            if ((reduce = (dt << 2) * -throttle >> model.carData.engineStats[model.carState.engineIndex].steerShift) > -forwardSpeed)
                            {
                                reduce = -forwardSpeed;
                            }
                            velX += forwardX * reduce >> 14;
                            velY += forwardY * reduce >> 14;
                        }
                    } else if (forwardSpeed > -16)
                    {
                        // Engine: speed approaches maxSpeed exponentially. While boosting, the
                        // target is 3000 higher and the rate uses acceleration + 300. With a decay
                        // factor of one half, speed 0 heading for 14000 becomes 7000.
                        int currentSpeed = forwardSpeed;
                        int nextSpeed;
                        if (boostState == 1)
                        {
                            maxSpeed += 3000;
                            nextSpeed = ((currentSpeed - maxSpeed) * game.decay(-(dt * (acceleration + 300)) >> 8) >> 16) + maxSpeed;
                            maxSpeed -= 3000;
                        } else
                        {
                            nextSpeed = ((currentSpeed - maxSpeed) * game.decay(-(dt * acceleration) >> 8) >> 16) + maxSpeed;
                        }
                        velX += forwardX * (nextSpeed - forwardSpeed) >> 14;
                        velY += forwardY * (nextSpeed - forwardSpeed) >> 14;
                    } else
                    {
                        // Reverse speed beyond -16 is first cut toward 0 by 4 per time unit.
                        int recover;
                        if ((recover = dt << 2) > -forwardSpeed)
                        {
                            recover = -forwardSpeed;
                        }
                        velX += forwardX * recover >> 14;
                        velY += forwardY * recover >> 14;
                    }
                    int lateralSlip;
                    // Grip: velocity along the wheel's side vector is cut by dt * grip /
                    // gripDivisor without crossing 0, so steering turns the velocity toward the
                    // wheels.
                    if ((lateralSlip = velX * wheelSideX + velY * wheelSideY >> 14) > 0)
                    {
                        int gripReduce;
                        if ((gripReduce = dt * grip / gripDivisor) > lateralSlip)
                        {
                            gripReduce = lateralSlip;
                        }
                        velX -= wheelSideX * gripReduce >> 14;
                        velY -= wheelSideY * gripReduce >> 14;
                    } else if (lateralSlip < 0)
                    {
                        int gripReduce;
                        if ((gripReduce = dt * grip / gripDivisor) > -lateralSlip)
                        {
                            gripReduce = -lateralSlip;
                        }
                        velX += wheelSideX * gripReduce >> 14;
                        velY += wheelSideY * gripReduce >> 14;
                    }
                }
            } else if (highSpeed && wasDrifting)
            {
                // AI drift mode: only the brake flag (set after finishing) and segmentDelta are
                // set here.
                braking = false;
                if (finishPosition != 0)
                {
                    braking = true;
                }
                if (reversing)
                {
                    // When reversing, car 0's segment counts negatively, which gives currentSeg
                    // minus car 0's segment.
                    segmentDelta = -game.cars[0].currentSeg - -currentSeg;
                } else
                {
                    segmentDelta = game.cars[0].currentSeg - currentSeg;
                }
            } else
            {
                // recoveryTimer holds braking from applyEngine's curve check. Outside race type 5,
                // braking is cleared here, so only type 5 keeps it across ticks.
                if (recoveryTimer > 0)
                {
                    recoveryTimer -= dt;
                } else
                {
                    braking = false;
                }
                if (game.race.entryType != 5)
                {
                    braking = false;
                }
                if (finishPosition != 0)
                {
                    applyBrake(dt);
                } else
                {
                    if (aiState == 2 || aiState == 3)
                    {
                        if (stateTimer > 3000)
                        {
                            aiState = 0;
                        }
                        braking = true;
                    }
                    if (aiState == 4 || aiState == 9)
                    {
                        braking = true;
                    }
                    if (reversing)
                    {
                        // Car 0's lead in segments, laps included. With 200 segments, car 0 at
                        // segment 10 on lap 2 and this car at 190 on lap 1 give 410 - 390 = 20;
                        // the reversing form counts segments negatively.
                        segmentDelta = -game.cars[0].currentSeg + (game.cars[0].lapNum + 1) * pathLength - -currentSeg - (lapNum + 1) * pathLength;
                    } else
                    {
                        segmentDelta = game.cars[0].currentSeg + game.cars[0].lapNum * pathLength - currentSeg - lapNum * pathLength;
                    }
                    // Car 0 in a replay does not drive until game.introProgress reaches 100.
                    if (!braking && (carIndex != 0 || !isReplay || game.introProgress >= 100))
                    {
                        applyEngine(dt);
                    }
                    if (braking)
                    {
                        applyBrake(dt);
                    }
                    int skid;
                    // AI grip removes dt * grip >> 3 of side velocity, for example 1062 at dt 100
                    // and grip 85.
                    if ((skid = velX * wheelSideX + velY * wheelSideY >> 14) > 0)
                    {
                        int brake;
                        if ((brake = dt * grip >> 3) > skid)
                        {
                            brake = skid;
                        }
                        velX -= wheelSideX * brake >> 14;
                        velY -= wheelSideY * brake >> 14;
                    } else
                    {
                        int brake;
                        if ((brake = dt * grip >> 3) > -skid)
                        {
                            brake = -skid;
                        }
                        velX += wheelSideX * brake >> 14;
                        velY += wheelSideY * brake >> 14;
                    }
                }
            }
        } else if ((game.keyStates & 2) != 2 && (game.keyStates & 0x1000000) != 16777216 && !game.isRegionHit(-2) && !game.isRegionHit(-5)
                && !game.isRegionHit(-6))
        {
            // In the air, the brake flag just follows the brake keys.
            braking = false;
        } else
        {
            braking = true;
        }
        // This tick's acceleration since updateAxes. The forward part tips pitch by twice its
        // value, and the side part rolls the car by rollResponse / 256. Changes made by
        // simulatePhysics fall outside this window.
        int deltaVelX = velX - prevVelX;
        int deltaVelY = velY - prevVelY;
        int forwardAccel = deltaVelX * forwardX + deltaVelY * forwardY >> 14;
        if (!crashed)
        {
            pitchRate += forwardAccel << 1;
        }
        int sideAccel = deltaVelX * wheelSideX + deltaVelY * wheelSideY >> 14;
        rollRate -= rollResponse * sideAccel >> 8;
        collisionTimer -= dt;
        if (collisionTimer < 0)
        {
            collisionTimer = 0;
        }
        if (isPlayer)
        {
            // Combo scoring. A running slide adds elapsed time times the multiplier on each tick
            // and steps the multiplier every comboStepInterval up to the maximum; when the slide
            // stops, a grace period of comboTimeout begins.
            if (comboStart != 0L)
            {
                if (isSlidingFast())
                {
                    comboAccum += (game.worldTime - comboStart) * comboMultiplier;
                    comboStart = game.worldTime;
                    if (game.worldTime > comboNextStep)
                    {
                        if (comboMultiplier < comboMaxMultiplier)
                        {
                            comboMultiplier += 1L;
                        }
                        comboNextStep = game.worldTime + comboStepInterval;
                    }
                } else
                {
                    comboEnd = game.worldTime + comboTimeout;
                    comboStart = 0L;
                }
            } else if (isSlidingFast())
            {
                // A combo after a banked one starts from 0; within the grace period it goes on.
                if (comboEnd == 0L)
                {
                    comboAccum = 0L;
                }
                comboStart = game.worldTime;
                comboNextStep = game.worldTime + comboStepInterval;
            } else if (comboEnd != 0L && game.worldTime > comboEnd)
            {
                // Banking after the grace period. The raw score sets comboLevel at 10, 1500 and
                // 3000, then is divided by about 10 (3000 becomes 299), added to the totals and
                // reported to game.rewards as event 0.
                if (comboAccum >= 3000L)
                {
                    comboLevel = 3L;
                } else if (comboAccum >= 1500L)
                {
                    comboLevel = 2L;
                } else if (comboAccum >= 10L)
                {
                    comboLevel = 1L;
                }
                comboAccum = comboAccum * 6553L >> 16;
                comboTotal += comboAccum;
                if (comboAccum > comboBest)
                {
                    comboBest = (int) comboAccum;
                }
                game.rewards.applyEvent((short) 0, (int) comboAccum);
                bonusPending = 1;
                comboEnd = 0L;
                comboMultiplier = 1L;
                comboNextStep = 0L;
            }
        }

        // Boost timer: state 1 counts boostTimer down to 0 and then enters state 2; state 2 counts
        // up to boostDuration and then returns to 0.
        if (boostState == 1)
        {
            boostTimer -= dt;
            if (boostTimer < 0)
            {
                boostTimer = 0;
                boostState = 2;
                return;
            }
        } else if (boostState == 2)
        {
            boostTimer += dt;
            if (boostTimer >= boostDuration)
            {
                boostTimer = 0;
                boostState = 0;
            }
        }
    }

    /**
     * Appends the car's motion to the shared replay trail, which holds at most 900 samples. The
     * first sample stores zero deltas and sets the absolute base at position >> 5. After that, a
     * sample is added once more than 200 of trailTime has passed, holding signed byte deltas of
     * time and position from the previous sample plus the top 8 bits of each angle.
     */
    public final void recordTrail(int timeStep)
    {
        game.trailTime += timeStep;
        if (game.trailCount < 900)
        {
            if (game.trailCount == 0)
            {
                int trailIndex = game.trailCount;
                game.trailDT[trailIndex] = 0;
                game.trailDX[trailIndex] = 0;
                game.trailDY[trailIndex] = 0;
                game.trailDZ[trailIndex] = 0;
                game.trailPitch[trailIndex] = (byte) (pitch >> 16);
                game.trailRoll[trailIndex] = (byte) (roll >> 16);
                game.trailYaw[trailIndex] = (byte) (yaw >> 16);
                game.trailBaseX = posX >> 5;
                game.trailBaseY = posY >> 5;
                game.trailBaseZ = posZ >> 5;
                game.trailLastTime = 0;
                game.trailLastX = posX >> 5;
                game.trailLastY = posY >> 5;
                game.trailLastZ = posZ >> 5;
                game.trailCount++;
            }
            if (game.trailTime - game.trailLastTime > 200)
            {
                int trailIndex;
                GameScreen.assertCondition((trailIndex = game.trailCount) > 0, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2434, game);
                int dt = game.trailTime - game.trailLastTime;
                int dx = (posX >> 5) - game.trailLastX;
                int dy = (posY >> 5) - game.trailLastY;
                int dz = (posZ >> 5) - game.trailLastZ;
                // split large moves into byte sized steps
                while (dt > 255 || dx < -128 || dx > 127 || dy < -128 || dy > 127 || dz < -128 || dz > 127)
                {
                    // Moves too large for a byte are split. steps is the largest of dt and twice
                    // each absolute delta, plus 1, and each chunk covers 256 / steps of the
                    // remaining move, which keeps time under 256 and positions within plus or
                    // minus 128. Example: dt 300 and dx 50 give steps 301, deltaT 255 and deltaX
                    // 42, leaving 45 and 8 for the final sample.
                    int steps = dt;
                    if (dt < Math.abs(dx) << 1)
                    {
                        steps = Math.abs(dx) << 1;
                    }
                    if (steps < Math.abs(dy) << 1)
                    {
                        steps = Math.abs(dy) << 1;
                    }
                    if (steps < Math.abs(dz) << 1)
                    {
                        steps = Math.abs(dz) << 1;
                    }
                    steps++;
                    int deltaT = (dt << 8) / steps;
                    int deltaX = (dx << 8) / steps;
                    int deltaY = (dy << 8) / steps;
                    int deltaZ = (dz << 8) / steps;
                    GameScreen.assertCondition(deltaT <= 255, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2461, game);
                    GameScreen.assertCondition(deltaX >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2462, game);
                    GameScreen.assertCondition(deltaX <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2463, game);
                    GameScreen.assertCondition(deltaY >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2464, game);
                    GameScreen.assertCondition(deltaY <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2465, game);
                    GameScreen.assertCondition(deltaZ >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2466, game);
                    GameScreen.assertCondition(deltaZ <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2467, game);
                    game.trailLastTime += deltaT;
                    game.trailLastX += deltaX;
                    game.trailLastY += deltaY;
                    game.trailLastZ += deltaZ;
                    if (game.trailCount < 900)
                    {
                        // trailDT receives the time delta and trailDX, trailDY and trailDZ receive
                        // x, y and z.
                        game.trailDT[trailIndex] = (byte) deltaT;
                        game.trailDX[trailIndex] = (byte) deltaX;
                        game.trailDY[trailIndex] = (byte) deltaY;
                        game.trailDZ[trailIndex] = (byte) deltaZ;
                        game.trailPitch[trailIndex] = (byte) (pitch >> 16);
                        game.trailRoll[trailIndex] = (byte) (roll >> 16);
                        game.trailYaw[trailIndex] = (byte) (yaw >> 16);
                        game.trailCount++;
                        trailIndex = game.trailCount;
                    }
                    dt = game.trailTime - game.trailLastTime;
                    dx = (posX >> 5) - game.trailLastX;
                    dy = (posY >> 5) - game.trailLastY;
                    dz = (posZ >> 5) - game.trailLastZ;
                }

                GameScreen.assertCondition(dt <= 255, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2494, game);
                GameScreen.assertCondition(dx >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2495, game);
                GameScreen.assertCondition(dx <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2496, game);
                GameScreen.assertCondition(dy >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2497, game);
                GameScreen.assertCondition(dy <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2498, game);
                GameScreen.assertCondition(dz >= -128, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2499, game);
                GameScreen.assertCondition(dz <= 127, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 2500, game);
                if (game.trailCount < 900)
                {
                    game.trailDT[trailIndex] = (byte) dt;
                    game.trailDX[trailIndex] = (byte) dx;
                    game.trailDY[trailIndex] = (byte) dy;
                    game.trailDZ[trailIndex] = (byte) dz;
                    game.trailPitch[trailIndex] = (byte) (pitch >> 16);
                    game.trailRoll[trailIndex] = (byte) (roll >> 16);
                    game.trailYaw[trailIndex] = (byte) (yaw >> 16);
                    game.trailCount++;
                }
                // The final sample leaves no remainder, so the next sample starts exactly from the
                // current position.
                game.trailLastTime = game.trailTime;
                game.trailLastX = posX >> 5;
                game.trailLastY = posY >> 5;
                game.trailLastZ = posZ >> 5;
                return;
            }
        }
    }

    /**
     * Snapshots velocity and derives this tick's frame: forward from yaw (scaled to 16384), right
     * perpendicular to it, both speeds by projection, and the wheel side vector from yaw plus
     * steerAngle * 8. That side vector (-cos, sin) is perpendicular to the wheel's forward
     * direction.
     */
    public final void updateAxes()
    {
        prevVelX = velX;
        prevVelY = velY;
        forwardX = -game.sin(yaw >> 8);
        forwardY = -game.cos(yaw >> 8);
        rightX = forwardY;
        rightY = -forwardX;
        forwardSpeed = velX * forwardX + velY * forwardY >> 14;
        sideSpeed = velX * rightX + velY * rightY >> 14;
        wheelHeading = yaw + (steerAngle << 3) >> 8;
        wheelSideX = -game.cos(wheelHeading);
        wheelSideY = game.sin(wheelHeading);
        hasBounced = false;
    }

    /**
     * Tracks the car along its path. It moves currentSeg by at most one segment per tick and
     * computes the lane offset, segment progress and, for AI cars, a look-ahead heading and
     * curvature. It ends by adding a quarter turn to trackHeading to match yaw.
     */
    public final void updateAiPath(int dt)
    {
        if (facingBack)
        {
            int steps = 0;
            if (finishPosition == 0)
            {
                int prevSeg;
                int dx;
                int dy;
                while (true)
                {
                    // Backward: the previous segment is tested with its heading turned half a
                    // turn. The loop makes at most one step per tick and exits when the car has
                    // not yet passed that point.
                    if ((prevSeg = currentSeg - 1) < 0)
                    {
                        currentSeg = 0;
                        prevSeg = 1;
                    }
                    dx = posX - (path[prevSeg * 5] << 4);
                    dy = posY - (path[prevSeg * 5 + 1] << 4);
                    trackHeading = path[prevSeg * 5 + 2] + 32768 & 0xffff;
                    trackDirY = -game.sinByte(-trackHeading >> 8) >> 4;
                    trackDirX = -game.cosByte(-trackHeading >> 8) >> 4;
                    // Negative when the car, moving backward, has not yet passed the previous
                    // point.
                    segmentDistance = dx * trackDirX + dy * trackDirY;
                    if (segmentDistance < 0 || steps > 0)
                    {
                        break;
                    }
                    steps++;
                    backwardSegments++;
                    currentSeg = prevSeg;
                    if (prevSeg == pathLength - 1)
                    {
                        lapNum--;
                    }
                }
                // A cross product gives the signed side offset, shifted right 10.
                laneOffset = dx * trackDirY - dy * trackDirX >> 10;
                lateralOffset = laneOffset;
                int curDx = posX - (path[currentSeg * 5] << 4);
                int curDy = posY - (path[currentSeg * 5 + 1] << 4);
                int along = curDx * trackDirX + curDy * trackDirY;
                if (currentSeg == 1)
                {
                    currentSeg = 0;
                }
                if (currentSeg > 0)
                {
                    // Progress backward within the segment, at about 16384 per segment.
                    segmentProgress = (along << 4) / (-segmentDistance + along >> 10);
                } else if (segmentProgress > 0)
                {
                    segmentProgress = -segmentProgress;
                }
                if (isPlayer)
                {
                    setHeadingFromSeg(prevSeg, false);
                } else
                {
                    // Backward look-ahead for AI cars: it uses the segments one and two behind,
                    // skipping further back with speed, and blends their headings by progress.
                    int lookahead = forwardSpeed * 200 >> 8;
                    int skip = forwardSpeed >> 16;
                    int fraction = lookahead - (skip << 16);
                    if (skip < 0)
                    {
                        skip = 0;
                        fraction = 0;
                    }
                    int segA = currentSeg - 1 - skip;
                    int segB = currentSeg - 2 - skip;
                    if (segA < 0)
                    {
                        segA += pathLength;
                    }
                    if (segB < 0)
                    {
                        segB += pathLength;
                    }
                    trackHeading = path[segA * 5 + 2] + 32768 & 0xffff;
                    int nextHeading;
                    if ((nextHeading = path[segB * 5 + 2] + 32768 & 0xffff) - trackHeading > 32768)
                    {
                        nextHeading -= 65536;
                    }
                    if (nextHeading - trackHeading < -32768)
                    {
                        nextHeading += 65536;
                    }
                    int blend = (along + (fraction * (-segmentDistance + along) >> 12) << 4) / (-segmentDistance + along >> 10);
                    trackHeading += (nextHeading - trackHeading) * blend >> 14;
                    int curveSeg;
                    if ((curveSeg = prevSeg - 2) < 0)
                    {
                        curveSeg += pathLength;
                    }
                    trackCurvature = (path[currentSeg * 5 + 2] & 0xffff) - (path[curveSeg * 5 + 2] & 0xffff) & 0xffff;
                    if (trackCurvature > 32768)
                    {
                        trackCurvature -= 65536;
                    } else if (trackCurvature < -32768)
                    {
                        trackCurvature += 65536;
                    }
                }
            }
        } else
        {
            backwardSegments = 0;
            int steps = 0;
            if (finishPosition == 0)
            {
                int nextSeg;
                int dx;
                int dy;
                while (true)
                {
                    // Stepping into pathEnd marks the finish with the next finishCounter value.
                    if ((nextSeg = currentSeg + 1) >= pathEnd)
                    {
                        game.finishCounter++;
                        finishPosition = game.finishCounter;
                    }
                    dx = posX - (path[nextSeg * 5] << 4);
                    dy = posY - (path[nextSeg * 5 + 1] << 4);
                    trackHeading = path[currentSeg * 5 + 2] & 0xffff;
                    trackDirY = -game.sinByte(-trackHeading >> 8) >> 4;
                    trackDirX = -game.cosByte(-trackHeading >> 8) >> 4;
                    segmentDistance = dx * trackDirX + dy * trackDirY;
                    int nextHeading = path[nextSeg * 5 + 2] & 0xffff;
                    int nextDirY = -game.sinByte(-nextHeading >> 8) >> 4;
                    int nextDirX = -game.cosByte(-nextHeading >> 8) >> 4;
                    int averageDirY = nextDirY + trackDirY >> 1;
                    // The car moves to the next segment once it has passed the bisector of this
                    // segment's and the next segment's directions, found from their average. At
                    // most one step is made per tick.
                    if (dx * (nextDirX + trackDirX >> 1) + dy * averageDirY < 0 || steps > 0)
                    {
                        break;
                    }
                    steps++;
                    currentSeg = nextSeg;
                    // A lap counts on reaching segment 0 during the race (game.state 1), for cars
                    // that are neither chase cars nor on a special path.
                    if (nextSeg == 0 && game.state == 1)
                    {
                        if (!steeringActive && !onSpecialPath)
                        {
                            lapNum++;
                            game.lapTime = 0;
                        }
                    }
                }
                laneOffset = dx * trackDirY - dy * trackDirX >> 10;
                lateralOffset = laneOffset;
                // Except in race types 2 and 4, cars on the main path compare their side offset
                // with the shortcut path at the same index and choose which to follow.
                if (game.race.entryType != 2 && game.race.entryType != 4)
                {
                    if (!onSpecialPath)
                    {
                        if (path == game.mainPath)
                        {
                            // choose between the main path and the shortcut path
                            activePath = game.shortcutPath;
                            short altHeading = activePath[currentSeg * 5 + 2];
                            int altDx = posX - (activePath[currentSeg * 5] << 4);
                            int altDy = posY - (activePath[currentSeg * 5 + 1] << 4);
                            int altOffset = altDx * (-game.sinByte(-altHeading >> 8) >> 4) - altDy * (-game.cosByte(-altHeading >> 8) >> 4) >> 10;
                            laneTimer += dt;
                            // A switch needs one offset to be 300 smaller than the other. When the
                            // two stay within 100 of each other, the margin drops to 100 after
                            // 2000 and to 0 after 4000 since the last switch.
                            int hysteresis = 300;
                            if (Math.abs(laneOffset - altOffset) < 100)
                            {
                                if (laneTimer > 2000)
                                {
                                    hysteresis = 100;
                                }
                                if (laneTimer > 4000)
                                {
                                    hysteresis = 0;
                                }
                            }
                            if (switchingLane)
                            {
                                if (Math.abs(laneOffset) < Math.abs(altOffset) - hysteresis)
                                {
                                    switchingLane = false;
                                    activePath = game.mainPath;
                                    laneTimer = 0;
                                } else
                                {
                                    activePath = game.shortcutPath;
                                    laneOffset = altOffset;
                                }
                            } else if (Math.abs(altOffset) < Math.abs(laneOffset) - hysteresis)
                            {
                                switchingLane = true;
                                activePath = game.shortcutPath;
                                laneTimer = 0;
                                laneOffset = altOffset;
                            } else
                            {
                                activePath = game.mainPath;
                            }
                        } else
                        {
                            activePath = path;
                        }
                    }
                }
                int curDx = posX - (path[currentSeg * 5] << 4);
                int curDy = posY - (path[currentSeg * 5 + 1] << 4);
                int along = curDx * trackDirX + curDy * trackDirY;
                int span;
                // segmentProgress is along * 16384 / span, so halfway through a segment is 8192; a
                // zero span gives 0.
                if ((span = -segmentDistance + along >> 10) == 0)
                {
                    segmentProgress = 0;
                } else
                {
                    segmentProgress = (along << 4) / span;
                }
                // The player needs only the plain segment heading.
                if (isPlayer)
                {
                    setHeadingFromSeg(currentSeg, true);
                } else if (activePath != null)
                {
                    short[] followPath = activePath;
                    int lookSegs;
                    int fraction;
                    // Look-ahead distance. In drift mode it is 3072 + travelSpeed * 200 / 256 in
                    // 4096ths of a segment; otherwise it comes from forwardSpeed in 65536ths.
                    // Example: travelSpeed 10000 gives 10884, which is 2 segments ahead with 2692
                    // left over.
                    if (highSpeed)
                    {
                        int ahead;
                        lookSegs = (ahead = 3072 + (travelSpeed * 200 >> 8)) >> 12;
                        fraction = ahead - (lookSegs << 12);
                    } else
                    {
                        int ahead = forwardSpeed * 200 >> 8;
                        lookSegs = forwardSpeed >> 16;
                        fraction = ahead - (lookSegs << 16);
                    }
                    if (lookSegs < 0)
                    {
                        lookSegs = 0;
                        fraction = 0;
                    }
                    int segA = currentSeg + lookSegs;
                    int segB = currentSeg + 1 + lookSegs;
                    if (segA >= pathLength)
                    {
                        segA -= pathLength;
                    }
                    if (segB >= pathLength)
                    {
                        segB -= pathLength;
                    }
                    int nextHeading = 0;
                    if (!highSpeed)
                    {
                        trackHeading = followPath[segA * 5 + 2] & 0xffff;
                        if ((nextHeading = followPath[segB * 5 + 2] & 0xffff) - trackHeading > 32768)
                        {
                            nextHeading -= 65536;
                        }
                        if (nextHeading - trackHeading < -32768)
                        {
                            nextHeading += 65536;
                        }
                    }
                    // blend is the position along the look-ahead segment pair scaled to 16384,
                    // counting both the current progress and the extra look-ahead fraction.
                    int extra = fraction * (-segmentDistance + along) >> 12;
                    int blendSpan;
                    int blend;
                    if ((blendSpan = -segmentDistance + along >> 10) == 0)
                    {
                        blend = 0;
                    } else
                    {
                        blend = (along + extra << 4) / blendSpan;
                    }
                    // Drift mode aims at a point interpolated between the two look-ahead points;
                    // otherwise the two headings are blended.
                    if (highSpeed)
                    {
                        int pointAX = followPath[segA * 5] << 4;
                        int pointAY = followPath[segA * 5 + 1] << 4;
                        int pointBX = followPath[segB * 5] << 4;
                        int pointBY = followPath[segB * 5 + 1] << 4;
                        trackHeading = game.fixedAtan2(-(posY - (pointAY + ((pointBY - pointAY) * blend >> 14))),
                                posX - (pointAX + ((pointBX - pointAX) * blend >> 14))) >> 8;
                    } else
                    {
                        trackHeading += (nextHeading - trackHeading) * blend >> 14;
                    }
                    // Curvature compares the current segment's heading with the heading three
                    // segments ahead (nextSeg + 2), wrapped to plus or minus 32768.
                    int curveSeg;
                    if ((curveSeg = nextSeg + 2) >= pathLength)
                    {
                        curveSeg -= pathLength;
                    }
                    trackCurvature = (followPath[currentSeg * 5 + 2] & 0xffff) - (followPath[curveSeg * 5 + 2] & 0xffff) & 0xffff;
                    if (trackCurvature > 32768)
                    {
                        trackCurvature -= 65536;
                    } else if (trackCurvature < -32768)
                    {
                        trackCurvature += 65536;
                    }
                }
                // activePath is a per-call choice except on special paths.
                if (!onSpecialPath)
                {
                    activePath = null;
                }
            }
        }
        // A player more than about 724 path units from its segment point (524288 squared) rescans
        // the whole path for the nearest segment.
        if (isPlayer)
        {
            int dx = (posX >> 4) - path[currentSeg * 5];
            int dy = (posY >> 4) - path[currentSeg * 5 + 1];
            if (dx * dx + dy * dy > 524288)
            {
                currentSeg = findNearestSegment();
            }
        }
        // Converts the track heading to yaw's convention by adding a quarter turn, as
        // refreshWheels does.
        trackHeading += 16384;
    }

    /**
     * The heading is the plain segment heading, turned half a turn when going backward.
     */
    private void setHeadingFromSeg(int segIndex, boolean forward)
    {
        if (forward)
        {
            trackHeading = path[segIndex * 5 + 2] & 0xffff;
            return;
        }
        trackHeading = path[segIndex * 5 + 2] + 32768 & 0xffff;
    }

    /**
     * Drift handling for high-speed mode. The slip angle between the car's heading and its motion
     * sets the grip force, yaw response and speed loss, and velocity is turned with the car.
     * Returns early with fewer than two wheels down.
     */
    private void applyTractionForces(int dt)
    {
        if (wheelsInContact < 2)
        {
            return;
        }

        GameScreen.assertCondition(true, "c:\\mobiledevelopment\\ff63d_post_iphone_mobile\\src\\car.hpp", 3592, game);
        int slipLimit = model.carData.handlingStats[model.carState.handlingIndex].slipLimit;
        int turnRate = model.carData.handlingStats[model.carState.handlingIndex].turnRate;
        int slipSpeedLoss = model.carData.handlingStats[model.carState.handlingIndex].slipSpeedLoss;
        int steerBiasRate = model.carData.handlingStats[model.carState.handlingIndex].steerBiasRate;
        int counterSteer = model.carData.handlingStats[model.carState.handlingIndex].counterSteer;
        int speedCap = model.carData.handlingStats[model.carState.handlingIndex].speedCap;
        int speedResponse = model.carData.handlingStats[model.carState.handlingIndex].speedResponse;
        if (isPlayer)
        {
            // steerBias from the player's steering groups: +16384 when only the second group is
            // held, -16384 when only the first is held, and 0 otherwise.
            if ((game.keyStates & 4) != 4 && (game.keyStates & 0x100000) != 1048576 && !game.isRegionHit(-3) && !game.isRegionHit(-6)
                    || (game.keyStates & 8) != 8 && (game.keyStates & 0x400000) != 4194304 && !game.isRegionHit(-4) && !game.isRegionHit(-5))
            {
                if ((game.keyStates & 8) != 8 && (game.keyStates & 0x400000) != 4194304 && !game.isRegionHit(-4) && !game.isRegionHit(-5))
                {
                    if ((game.keyStates & 4) != 4 && (game.keyStates & 0x100000) != 1048576 && !game.isRegionHit(-3) && !game.isRegionHit(-6))
                    {
                        steerBias = 0;
                    } else
                    {
                        steerBias = -16384;
                    }
                } else
                {
                    steerBias = 16384;
                }
            } else
            {
                steerBias = 0;
            }
        }

        // The car is almost stopped (velocity components shifted right 8, squared, sum under 2),
        // so no slip angle can be measured and drifting ends.
        if ((velX >> 8) * (velX >> 8) + (velY >> 8) * (velY >> 8) < 2)
        {
            drifting = false;
            return;
        }

        // Slip angle in 24-bit turns, wrapped to plus or minus half a turn. Past 135 degrees
        // (6291456), drift mode ends after this tick.
        int moveAngle = game.fixedAtan2(-velX, -velY) & 0xffffff;
        int carAngle = yaw & 0xffffff;
        int angleDelta;
        if ((angleDelta = carAngle - moveAngle) > 8388608)
        {
            angleDelta -= 16777216;
        } else if (angleDelta < -8388608)
        {
            angleDelta += 16777216;
        }

        if (Math.abs(angleDelta) > 6291456)
        {
            drifting = false;
        }

        // slipLimit is in 1/256 of a quarter turn (angleDelta >> 14). Up to the limit the grip
        // force follows a sine that peaks exactly at the limit (the argument is 16384 there); past
        // it the force drops to half and falls off as a cosine of the excess. Both directions use
        // the same curve with opposite sign.
        int innerScale = 65536 / slipLimit;
        int outerScale = 65536 / (256 - slipLimit << 2);
        int gripForce;
        if (angleDelta > 0)
        {
            if (angleDelta < slipLimit << 14)
            {
                gripForce = -game.sin((angleDelta >> 8) * innerScale >> 8);
            } else
            {
                int excess;
                if ((excess = (angleDelta - (slipLimit << 14) >> 8) * outerScale >> 8) > 32768)
                {
                    excess = 32768;
                }
                gripForce = -game.cos(excess) >> 1;
            }
        } else
        {
            int absDelta = -angleDelta;
            int value;
            if (absDelta < slipLimit << 14)
            {
                value = -game.sin((absDelta >> 8) * innerScale >> 8);
            } else
            {
                int excess;
                if ((excess = (absDelta - (slipLimit << 14) >> 8) * outerScale >> 8) > 32768)
                {
                    excess = 32768;
                }
                value = -game.cos(excess) >> 1;
            }
            gripForce = -value;
        }

        int turn;
        // Player: the turn rate scales with the square root of the slip angle, times counterSteer
        // / 256. Yaw rate gains the grip force and the steering bias and decays with fastExp(-dt *
        // 800).
        if (isPlayer)
        {
            int targetTorque;
            if (angleDelta > 0)
            {
                targetTorque = FixedMath.sqrt(angleDelta) << 1;
            } else
            {
                targetTorque = -FixedMath.sqrt(-angleDelta) << 1;
            }
            turn = targetTorque * counterSteer >> 8;
            int accelForce = 0 - (steerBias * steerBiasRate >> 7) + (gripForce * turnRate >> 10);
            yawRate += accelForce * dt >> 5;
            yawRate = yawRate * game.fastExp(-dt * 800) >> 16;
        } else
        {
            // AI: aims the motion at the track heading plus the smoothed avoidance offset, blended
            // with the body's heading error (the body term counts twice, then the sum is divided
            // by 4). yawRate approaches that target, less the drift turn, with decay fastExp(-dt *
            // 400).
            int desiredHeading = trackHeading;
            int moveHeading = moveAngle >> 8;
            int headingDiff;
            if ((headingDiff = trackHeading - moveHeading) > 32768)
            {
                desiredHeading -= 65536;
            } else if (headingDiff < -32768)
            {
                desiredHeading += 65536;
            }
            avoidance[2] = 0;
            steerToward();
            int steerError = desiredHeading + smoothSteer(dt, avoidance[2]) - moveHeading;
            yaw &= 0xffffff;
            int reverseHeading = trackHeading;
            int headingError;
            if ((headingError = trackHeading - (yaw >> 8)) > 32768)
            {
                reverseHeading -= 65536;
            } else if (headingError < -32768)
            {
                reverseHeading += 65536;
            }
            int correction = steerError + (reverseHeading - (yaw >> 8) << 1) >> 2;
            int targetTorque;
            if (angleDelta > 0)
            {
                targetTorque = FixedMath.sqrt(angleDelta) << 1;
            } else
            {
                targetTorque = -FixedMath.sqrt(-angleDelta) << 1;
            }
            turn = targetTorque * counterSteer >> 8;
            int target = correction - turn;
            yawRate -= target;
            yawRate = yawRate * game.fastExp(-dt * 400) >> 16;
            yawRate += target;
        }

        // Braking in a drift slows the car by 4 per time unit along its heading.
        if (isPlayer && ((game.keyStates & 2) == 2 || (game.keyStates & 0x1000000) == 16777216 || game.isRegionHit(-2) || game.isRegionHit(-5)
                || game.isRegionHit(-6)))
        {
            int slowdown = dt << 2;
            velX -= forwardX * slowdown >> 14;
            velY -= forwardY * slowdown >> 14;
        } else
        {
            if (game.worldTime > 4000 && isPlayer && boostState == 0
                    && ((game.keyStates & 0x100) == 256 || (game.keyStates & 0x200000) == 2097152 || game.selectedRegion == -1))
            {
                boostTimer = boostLimit;
                boostState = 1;
            }
            // Speed along the direction of motion.
            int moveDirX = -game.sin(moveAngle >> 8);
            int moveDirY = -game.cos(moveAngle >> 8);
            int moveSpeed = moveDirX * velX + moveDirY * velY >> 14;
            travelSpeed = moveSpeed;
            int limit = maxSpeed;
            if (!isPlayer)
            {
                limit = computeMaxSpeed();
            }
            // The target speed falls with slip angle and with rising ground, clamped to the range
            // 1000 to speedCap. Example: limit 14000, slipSpeedLoss 64 and 30 degrees of slip
            // (5461 after >> 8) lose 5461 * 3500 >> 14 = 1166, giving 12834.
            int targetSpeed = limit - (Math.abs(angleDelta >> 8) * (limit * slipSpeedLoss >> 8) >> 14) - (suspensionVel << 1);
            if (targetSpeed < 1000)
            {
                targetSpeed = 1000;
            } else if (targetSpeed > speedCap)
            {
                targetSpeed = speedCap;
            }
            // Below the target, speed approaches it exponentially, faster while boosting, and the
            // velocity vector is scaled as a whole so its direction is kept. Above the target, a
            // drag of 2 per time unit applies.
            if (moveSpeed < targetSpeed)
            {
                int newSpeed = targetSpeed + (game.fastExp(-(dt * speedResponse) >> 4) * (moveSpeed - targetSpeed) >> 16);
                if (boostState == 1)
                {
                    maxSpeed += 3000;
                    newSpeed = ((newSpeed - maxSpeed) * game.decay(-(dt * (acceleration + 300)) >> 8) >> 16) + maxSpeed;
                    maxSpeed -= 3000;
                }
                velX = velX * newSpeed / moveSpeed;
                velY = velY * newSpeed / moveSpeed;
            } else
            {
                int drag = dt << 1;
                velX -= moveDirX * drag >> 14;
                velY -= moveDirY * drag >> 14;
            }
        }

        // The body turns by turn * dt in 24-bit units, and velocity turns by the same angle in
        // 16-bit form, scaled down right after a wall hit, so the motion follows the car through
        // the drift.
        int turnStep = turn * dt >> 8;
        yaw += turn * dt;
        yaw &= 0xffffff;
        int rotation = turnStep * (1024 - collisionTimer) >> 10;
        int oldVelX = velX;
        velX = velX * game.cos(rotation) + velY * game.sin(rotation) >> 14;
        velY = -oldVelX * game.sin(rotation) + velY * game.cos(rotation) >> 14;
    }

    /**
     * Picks the AI lateral goal in avoidance[2], or sets steerTarget directly. After worldTime
     * 8000, car 0 closer than 20000 (squared, with offsets shifted right 4) makes this car steer
     * away from car 0's side, harder the closer it is: a distance value of 5000 gives 5000 * 15000
     * / 20000 = 3750. That branch leaves avoidance[2] as the caller set it.
     */
    private void steerToward()
    {
        if (game.worldTime > 8000)
        {
            int offsetX = game.cars[0].posX - posX >> 4;
            int offsetY = game.cars[0].posY - posY >> 4;
            int dist;
            if ((dist = offsetX * offsetX + offsetY * offsetY) < 20000)
            {
                if (game.cars[0].lateralOffset - lateralOffset < 0)
                {
                    steerTarget = 5000;
                } else
                {
                    steerTarget = -5000;
                }
                steerTarget = steerTarget * (20000 - dist) / 20000;
                return;
            }
        }

        if (onSpecialPath)
        {
            return;
        }

        int targetFinal = avoidance[2];
        int sideLimit = 750;
        if (onSpecialPath)
        {
            sideLimit = 600;
        }

        // find the first car close ahead of this one; stop at the first car too far ahead
        boolean found;
        // Looks at cars 1 to 10, skipping disabled ones. A car is picked when it is 10 to 400 (in
        // 1/256 segments) ahead and within 750 sideways; this car itself has progress 0 and is
        // never picked.
        int other = 1;
        while (true)
        {
            if (other < 11)
            {
                Car car;
                if ((car = game.cars[other]).disabled)
                {
                    other++;
                    continue;
                }
                int segDelta;
                if ((segDelta = car.currentSeg - currentSeg) <= 1)
                {
                    int progress;
                    int offsetDelta;
                    if ((progress = (segDelta << 8) + (car.segmentProgress - segmentProgress >> 6)) > 10 && progress < 400
                            && Math.abs(offsetDelta = car.lateralOffset - lateralOffset) < sideLimit)
                    {
                        avoidance[0] = other;
                        avoidance[1] = offsetDelta;
                        avoidance[2] = progress;
                        found = true;
                        break;
                    }
                    other++;
                    continue;
                }
            }
            found = false;
            break;
        }

        if (found)
        {
            int index = avoidance[0];
            int offsetDelta = avoidance[1];
            int progress = avoidance[2];
            Car car;
            // A normal car within 200 ahead: dodge 1100 to the side away from it, or half that
            // within 90.
            if (!(car = game.cars[index]).steeringActive && !car.onSpecialPath)
            {
                if (progress < 200)
                {
                    if (offsetDelta > 0)
                    {
                        targetFinal = -1100;
                    } else
                    {
                        targetFinal = 1100;
                    }
                    if (progress < 90)
                    {
                        targetFinal >>= 1;
                    }
                    steerTarget = targetFinal;
                }
            } else if (progress < 300)
            {
                // A chase or special-path car within 300: aim to sit offsetLimit beside it, never
                // past its line, clamped to plus or minus 5000. offsetLimit is 3500, or 5000 when
                // this car is more than 5000 faster or that car is below 1000.
                int offsetLimit = 3500;
                if (speed - car.speed > 5000 || car.speed < 1000)
                {
                    offsetLimit = 5000;
                }
                if (offsetLimit != 0)
                {
                    if (offsetDelta > 0)
                    {
                        if ((targetFinal = -offsetLimit + offsetDelta) > 0)
                        {
                            targetFinal = 0;
                        }
                    } else if ((targetFinal = offsetLimit + offsetDelta) < 0)
                    {
                        targetFinal = 0;
                    }
                    if (targetFinal > 5000)
                    {
                        targetFinal = 5000;
                    } else if (targetFinal < -5000)
                    {
                        targetFinal = -5000;
                    }
                    steerTarget = targetFinal;
                } else
                {
                    steerTarget = 0;
                }
            }
        }
        // The goal goes back to the caller in slot 2, for smoothSteer.
        avoidance[2] = targetFinal;
    }

    /**
     * Ramps steerTarget toward desired at 2 per time unit without overshoot and returns it; at dt
     * 100, a move from 0 to 1100 takes six calls.
     */
    private int smoothSteer(int dt, int desired)
    {
        if (steerTarget < desired)
        {
            steerTarget += dt << 1;
            if (steerTarget > desired)
            {
                steerTarget = desired;
            }
        } else
        if (steerTarget > desired)
        {
            steerTarget -= dt << 1;
            if (steerTarget < desired)
            {
                steerTarget = desired;
            }
        }
        return steerTarget;
    }

    /**
     * Rubber band on maxSpeed by segmentDelta. When car 0 leads by catchUpDistance or more, it
     * adds catchUpBoost << 8. When this car leads, it subtracts fallBackPenalty << 8 in full at
     * fallBackDistance and divided by the remaining distance nearer in; for example, distance 10
     * and delta -8 halve it. The result is at least 6400.
     */
    private int computeMaxSpeed()
    {
        int baseLimit = maxSpeed;
        int adjust = 0;
        if (segmentDelta > 0)
        {
            if (segmentDelta >= game.catchUpDistance)
            {
                adjust = game.catchUpBoost << 8;
            }
        } else
        if (segmentDelta < 0)
        {
            if (segmentDelta <= -game.fallBackDistance)
            {
                adjust = -(game.fallBackPenalty << 8);
            } else
            {
                adjust = -(game.fallBackPenalty << 8) / (game.fallBackDistance + segmentDelta);
            }
        }
        int computed;
        if ((computed = baseLimit + adjust) < 6400)
        {
            computed = 6400;
        }
        return computed;
    }

    /**
     * AI throttle: unsticking, the speed limit with rubber band and chase rules, curve braking,
     * then exponential approach to the limit.
     */
    private void applyEngine(int dt)
    {
        // After 4000 without a reset the timer rests at -4000. If the average speed is then under
        // maxSpeed / 32 (437 for 14000), the car backs up for 1500, or 3000 for chase cars.
        reverseTimer -= dt;
        if (reverseTimer < -4000)
        {
            reverseTimer = -4000;
            if (averageSpeed < maxSpeed >> 5)
            {
                reverseTimer = 1500;
                if (steeringActive)
                {
                    reverseTimer += 1500;
                }
            }
        }
        // Backing up pulls forward speed toward -15000 exponentially. Chase and special-path cars
        // back up only when car 0 leads by more than 2 segments.
        if (reverseTimer > 0 && (!steeringActive && !onSpecialPath || segmentDelta > 2))
        {
            // stuck: drive backwards for a while
            int current = forwardSpeed;
            current += 15000;
            int target = current * game.decay(-dt >> 1) >> 16;
            target -= 15000;
            velX += forwardX * (target - forwardSpeed) >> 14;
            velY += forwardY * (target - forwardSpeed) >> 14;
            return;
        }
        if (forwardSpeed > -64)
        {
            int limit = maxSpeed;
            if (!onSpecialPath)
            {
                if (highSpeed)
                {
                    limit = computeMaxSpeed();
                } else
                {
                    int adjust = 0;
                    if (!isReplay)
                    {
                        if (segmentDelta > 0)
                        {
                            if (segmentDelta >= game.catchUpDistance)
                            {
                                adjust = game.catchUpBoost << 8;
                            }
                        } else if (segmentDelta < 0)
                        {
                            if (segmentDelta <= -game.fallBackDistance)
                            {
                                adjust = -(game.fallBackPenalty << 8);
                            } else
                            {
                                adjust = -(game.fallBackPenalty << 8) / (game.fallBackDistance + segmentDelta);
                            }
                        }
                    }
                    if (!isReplay)
                    {
                        limit += adjust;
                    }
                    if (limit < 6400)
                    {
                        limit = 6400;
                    }
                }
                if (steeringActive)
                {
                    // Car 0 nearly stopped in the same segment switches a chase car to state 7,
                    // which brakes when it is more than 5000 faster.
                    if (Math.abs(game.cars[0].trackSpeed) < 1000 && Math.abs(segmentDelta) < 1)
                    {
                        aiState = 7;
                        if (speed > game.cars[0].speed + 5000)
                        {
                            braking = true;
                        }
                    }
                    if (aiState == 7)
                    {
                        if (chaseCooldown > 0)
                        {
                            aiState = 0;
                        }
                    } else if (aiState == 1)
                    {
                        // State 1 turns into a random swerve (state 2 or 3, by the sign of
                        // nextRandom) once car 0 leads by fewer than 8 segments.
                        if (segmentDelta < 8)
                        {
                            if (game.nextRandom() >= 0)
                            {
                                aiState = 2;
                            } else
                            {
                                aiState = 3;
                            }
                            stateTimer = 0;
                        }
                    } else if (segmentDelta < -1 && aiState != 6)
                    {
                        // While this car leads by more than one segment and is not in state 6,
                        // reversing flips on every tick this holds.
                        reversing = !reversing;
                    } else if (!reversing && (aiState == 6 || aiState == 5 || aiState == 0))
                    {
                        int segDiff;
                        if ((segDiff = game.cars[0].currentSeg - currentSeg) < -pathLength >> 1)
                        {
                            segDiff += pathLength;
                        } else if (segDiff > pathLength >> 1)
                        {
                            segDiff -= pathLength;
                        }
                        int gap;
                        // gap is in 1/256 segments, as in updatePhysics. Near or ahead of car 0
                        // the curve term is quartered, so the car brakes less for bends.
                        if ((gap = (segDiff << 8) + (game.cars[0].segmentProgress - segmentProgress >> 6)) > -32)
                        {
                            trackCurvature >>= 2;
                        }
                        // State 6 returns to 0 within 250 and otherwise brakes unless it is more
                        // than 3000 slower. State 5 returns within 74 and brakes when lined up
                        // within 200 or not at least 200 slower. State 0 brakes when car 0 is
                        // under 4 segments ahead and this car is 2000 faster, and enters state 5
                        // once it is more than 120 ahead.
                        if (aiState == 6)
                        {
                            trackCurvature >>= 2;
                            if (gap > -250)
                            {
                                aiState = 0;
                            } else if (speed > game.cars[0].speed - 3000)
                            {
                                braking = true;
                            }
                        } else if (aiState == 5)
                        {
                            trackCurvature = 0;
                            if (gap > -74)
                            {
                                aiState = 0;
                            } else if (Math.abs(game.cars[0].lateralOffset - lateralOffset) < 200 || speed > game.cars[0].speed - 200)
                            {
                                braking = true;
                            }
                        } else
                        {
                            if (gap < 1024 && speed > game.cars[0].speed + 2000)
                            {
                                braking = true;
                            }
                            if (gap < -120)
                            {
                                aiState = 5;
                                braking = true;
                            }
                        }
                    }
                } else if (!isReplay)
                {
                    // Normal AI cars are spread by slot: each index above 1 loses maxSpeed / 8, so
                    // slot 3 with 14000 gets 10500.
                    limit -= (carIndex - 1) * (maxSpeed >> 3);
                }
            }
            // Curve brake: forwardSpeed times (|curvature| >> 8) above 512000 brakes and holds the
            // brake for 1000. For example, speed 8000 and curvature 20000 give 8000 * 78 = 624000.
            if (!braking && forwardSpeed * (Math.abs(trackCurvature) >> 8) <= 512000)
            {
                if (boostState == 1 && isReplay)
                {
                    limit += 3000;
                    int nextSpeed = ((forwardSpeed - limit) * game.decay(-(dt * (acceleration + 300)) >> 8) >> 16) + limit;
                    velX += forwardX * (nextSpeed - forwardSpeed) >> 14;
                    velY += forwardY * (nextSpeed - forwardSpeed) >> 14;
                } else
                {
                    // Over the limit and not recovering, the car slows toward the limit using rate
                    // / 24 instead of / 256, about ten times the acceleration rate.
                    if (forwardSpeed >= limit && recoveryTimer <= 0)
                    {
                        if (forwardSpeed > limit)
                        {
                            int nextSpeed = ((forwardSpeed - limit) * game.decay(-(dt * acceleration) / 24) >> 16) + limit;
                            velX += forwardX * (nextSpeed - forwardSpeed) >> 14;
                            velY += forwardY * (nextSpeed - forwardSpeed) >> 14;
                        }
                        return;
                    }
                    int nextSpeed = ((forwardSpeed - limit) * game.decay(-(dt * acceleration) >> 8) >> 16) + limit;
                    velX += forwardX * (nextSpeed - forwardSpeed) >> 14;
                    velY += forwardY * (nextSpeed - forwardSpeed) >> 14;
                }
            } else
            {
                braking = true;
                recoveryTimer = 1000;
            }
        } else
        {
            // Reverse speed beyond -64: just brake.
            braking = true;
        }
    }

    /**
     * Cuts forward speed toward 0 by 4 per time unit (6 for chase cars) without crossing it, for
     * example 400 at dt 100.
     */
    private void applyBrake(int dt)
    {
        int accel = 4;
        if (steeringActive)
        {
            accel = 6;
        }
        if (forwardSpeed > 0)
        {
            int reduce;
            if ((reduce = dt * accel) > forwardSpeed)
            {
                reduce = forwardSpeed;
            }
            velX -= forwardX * reduce >> 14;
            velY -= forwardY * reduce >> 14;
            return;
        }
        if (forwardSpeed < 0)
        {
            int reduce;
            if ((reduce = dt * accel) > -forwardSpeed)
            {
                reduce = -forwardSpeed;
            }
            velX += forwardX * reduce >> 14;
            velY += forwardY * reduce >> 14;
        }
    }

    /**
     * damageScale = 89600 / (value * 256), so value 350 gives 1.0 and 175 gives 2.0; 89600 is also
     * the wreck threshold.
     */
    public final void setScaleFactor(int value)
    {
        damageScale = 89600.0F / (value << 8);
    }

    /**
     * Turns a car hit into damage only during the race (game state 1), when flag bit 1 is clear,
     * when there is another car, and when the scaled points reach at least 1000. Points are capped
     * at 15000, so at scale 1.0 six capped hits wreck a car.
     */
    public final void applyHitDamage(int impact, Car otherCar)
    {
        if (game.state != 1)
        {
            return;
        }
        if ((game.flags & 1) != 0)
        {
            return;
        }
        if (otherCar == null)
        {
            return;
        }
        int points;
        if ((points = (int) (damageScale * impact)) < 1000)
        {
            return;
        }
        if (points > 15000)
        {
            points = 15000;
        }
        if (!isPlayer)
        {
            // The root of a chain absorbs the hitter: the hitter's velocity is cleared and this
            // car gains a quarter of it. A car further down a chain gives the hitter the root's
            // velocity.
            if (parentCar == null && childCar != null)
            {
                int pushX = otherCar.velX;
                int pushY = otherCar.velY;
                otherCar.velX -= pushX;
                otherCar.velY -= pushY;
                velX += pushX >> 2;
                velY += pushY >> 2;
            } else if (parentCar != null)
            {
                Car root;
                for (root = parentCar; root.parentCar != null; root = root.parentCar)
                {
                }
                otherCar.velX = root.velX;
                otherCar.velY = root.velY;
            }
            // Damage applies only in race type 5 and to damageable cars; hits from other AI cars
            // score 0.
            if (game.race.entryType != 5)
            {
                return;
            }
            if (!damageable)
            {
                return;
            }
            if (damage < 89600)
            {
                if (otherCar != null && !otherCar.isPlayer)
                {
                    points = 0;
                }
                damage += points;
                if (points > 0)
                {
                    game.rewards.applyEvent((short) 3, carIndex);
                }
                // Wrecked: the car enters state 4. A direct child, or a model whose carIndex is
                // 35, is just disabled; otherwise the message, pending target and end segment are
                // set and the game moves to state 6.
                if (damage >= 89600)
                {
                    aiState = 4;
                    if (parentCar != null && parentCar.parentCar == null)
                    {
                        damageable = false;
                        disabled = true;
                        return;
                    }
                    if (model.carIndex == 35)
                    {
                        damageable = false;
                        disabled = true;
                        return;
                    }
                    game.showMessage(3, null, 8);
                    game.pendingTarget = carIndex;
                    game.setEndSegment(game.cars[0].currentSeg);
                    game.changeState(6);
                    return;
                }
            }
        } else
        {
            // Player: a hard hit (over 7000 points) kicks pitch by a random amount up to 511. Only
            // chase cars damage the player and report event 11.
            if (points > 7000 && otherCar != null)
            {
                pitchRate += game.nextRandom() & 0x1ff;
            }
            if (!otherCar.steeringActive)
            {
                return;
            }
            if (damage < 89600)
            {
                damage += points;
            }
            if (points > 0)
            {
                game.rewards.applyEvent((short) 11, otherCar.carIndex);
            }
            // Busted: every car in the race enters state 4 and the game moves to state 6.
            if (damage >= 89600)
            {
                for (int i = 0; i < game.race.carCount; i++)
                {
                    game.cars[i].aiState = 4;
                }
                game.race.busted = true;
                game.showMessage(2, null, 4);
                game.setEndSegment(currentSeg);
                game.changeState(6);
            }
        }
    }

    /**
     * Marks carHit as crashed: a quarter-turn yaw rate away from the contact side, upward vertical
     * speed, and game.frozen set until a wall push clears it in simulatePhysics.
     */
    void bounceOff(Car carHit, Car carOther, int strength)
    {
        if (carHit.contactSide < 0)
        {
            carHit.yawRate = 16384;
        } else
        {
            carHit.yawRate = -16384;
        }
        carHit.velZ = Math.abs(carHit.velZ);
        carHit.crashed = true;
        game.frozen = true;
    }

    /**
     * Splits strength by mass: scaleK is strength divided by the total mass, and each car moves
     * along the contact normal by the other car's share, so the lighter car moves more. With two
     * masses of 112 and strength 22400, scaleK is 100. Each car also gets a roll kick from the
     * normal's component across its heading.
     */
    void applyImpulse(Car carA, Car carB, int strength)
    {
        int scaleK = strength / (carA.mass + carB.mass);
        carA.velX -= contactNormalX * scaleK * carB.mass >> 15;
        carA.velY -= contactNormalY * scaleK * carB.mass >> 15;
        carB.velX += contactNormalX * scaleK * carA.mass >> 15;
        carB.velY += contactNormalY * scaleK * carA.mass >> 15;
        carA.rollRate += strength * (-contactNormalX * carA.forwardY + contactNormalY * carA.forwardX >> 14) >> 15;
        carB.rollRate += strength * (contactNormalX * carB.forwardY - contactNormalY * carB.forwardX >> 14) >> 15;
    }

    /**
     * Rebuilds the body pose. It translates by position / 256 with height on the transform's y,
     * then rotates yaw about y, pitch about x and roll about z, in degrees (2.1457672e-05 per unit
     * makes 16777216 a full 360). The last car of a chain is turned a further 180 degrees.
     */
    public final void updateTransform()
    {
        transform.setIdentity();
        transform.postTranslate(posX * 0.00390625F, posZ * 0.00390625F, posY * 0.00390625F);
        if (parentCar != null && childCar == null)
        {
            transform.postRotate(yaw * 2.1457672e-05F - 180.0F, 0.0F, 1.0F, 0.0F);
        } else
        {
            transform.postRotate(yaw * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
        }
        transform.postRotate(pitch * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
        transform.postRotate(roll * 2.1457672e-05F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Draws the car with its lights, brake sprites and boost flames. In camera mode 2 during the
     * race, when not spectating, the player's own car (or car 0 in a replay) is not drawn.
     */
    public final void render()
    {
        if (disabled)
        {
            return;
        }
        if (game.cameraMode == 2 && (isPlayer || isReplay && carIndex == 0) && game.state == 1 && game.spectateIndex == -1)
        {
            timeSinceRender = 0;
            return;
        }
        int viewDirX = -game.sin(game.cameraYaw >> 8);
        int viewDirY = -game.cos(game.cameraYaw >> 8);
        // Behind-camera test: the offset from the camera centre, projected on the view direction,
        // lies below -25165824.
        behindCamera = (posX - game.centerX) * viewDirX + (posY - game.centerY) * viewDirY < -25165824;
        if (!behindCamera && cameraDistance < 25000)
        {
            timeSinceRender = 0;
            int viewAngle = game.fixedAtan2(posX - game.viewX, posY - game.viewY) & 0xffffff;
            // The car's heading relative to the view direction plus half a turn, in 24-bit turns.
            int relativeAngle = (yaw & 0xffffff) - viewAngle + 8388608 & 0xffffff;
            if (game.state == 1 && (parentCar == null || childCar != null) && game.spectateIndex == -1)
            {
                // pick the visible lights from the viewing sector
                int sector = (relativeAngle + 1048576 & 0xffffff) >> 21;
                // The sector is one of eight eighth-turn slices, centred by adding 1/16 turn, and
                // each sector picks 4 bits from a packed constant. A player car in the air shows
                // all four lights, and a player car in sector 0 shows mask 3.
                lightMask = 1717606800 >> (sector << 2) & 0xf;
                if (isPlayer)
                {
                    if (wheelsInContact == 0)
                    {
                        lightMask = 15;
                    } else if (sector == 0)
                    {
                        lightMask = 3;
                    }
                }
            } else
            {
                lightMask = 15;
            }
            model.render(transform, braking, cameraDistance, lightMask);
            screenX = 0;
            screenY = 0;
            // Brake sprites go at model part transforms 7 and 8, at half size.
            if (braking)
            {
                CarModel carModel = model;
                Transform carTransform = transform;
                carModel.partTransform.set(carTransform);
                carModel.partTransform.postTranslate(carModel.carInfo.transforms[7][0] * 0.00390625F, carModel.carInfo.transforms[7][1] * 0.00390625F,
                        carModel.carInfo.transforms[7][2] * 0.00390625F);
                carModel.partTransform.postScale(0.5F, 0.5F, 0.5F);
                carModel.game.renderer.graphics3D.render(carModel.carData.brakeLightSprite, carModel.partTransform);
                carModel.partTransform.set(carTransform);
                carModel.partTransform.postTranslate(carModel.carInfo.transforms[8][0] * 0.00390625F, carModel.carInfo.transforms[8][1] * 0.00390625F,
                        carModel.carInfo.transforms[8][2] * 0.00390625F);
                carModel.partTransform.postScale(0.5F, 0.5F, 0.5F);
                carModel.game.renderer.graphics3D.render(carModel.carData.brakeLightSprite, carModel.partTransform);
            }
            // Boost flames go at parts 10 and 11 unless option bit 0x1000 is set. The two flame
            // textures alternate on each frame except in game state 3.
            if ((isReplay || isPlayer) && (game.options & 0x1000) != 4096 && boostState == 1)
            {
                CarModel carModel = model;
                Transform carTransform = transform;
                if (carModel.game.state != 3)
                {
                    carModel.flameFrame++;
                    if (carModel.flameFrame >= 2)
                    {
                        carModel.flameFrame = 0;
                    }
                }
                carModel.carData.nitroMesh.getAppearance(0).setTexture(0, carModel.carData.nitroTextures[carModel.flameFrame]);
                carModel.partTransform.set(carTransform);
                carModel.partTransform.postTranslate(carModel.carInfo.transforms[10][0] * 0.00390625F, carModel.carInfo.transforms[10][1] * 0.00390625F,
                        carModel.carInfo.transforms[10][2] * 0.00390625F);
                carModel.game.renderer.graphics3D.render(carModel.carData.nitroMesh, carModel.partTransform);
                carModel.partTransform.set(carTransform);
                carModel.partTransform.postTranslate(carModel.carInfo.transforms[11][0] * 0.00390625F, carModel.carInfo.transforms[11][1] * 0.00390625F,
                        carModel.carInfo.transforms[11][2] * 0.00390625F);
                carModel.game.renderer.graphics3D.render(carModel.carData.nitroMesh, carModel.partTransform);
            }
        }
    }

    /**
     * Percent from car 0's speed: speed * 1000 / 4 / 256 * 572 / 65536, about speed / 117, so
     * 11000 gives 93 and 14000 gives 119.
     */
    public final int getSpeedPercent()
    {
        return ((game.cars[0].speed * 1000 >> 2) >> 8) * 572 >> 16;
    }

    /**
     * 1 plus the number of cars 1 to 10 ahead of this one: finished earlier, or still racing with a
     * negative segmentDelta. Disabled cars and trailers are not counted.
     */
    public final int getRank()
    {
        int rank = 1;
        for (int i = 1; i < 11; i++)
        {
            Car car = game.cars[i];
            if (car == this || car.disabled || car.parentCar != null)
            {
                continue;
            }
            // Example: with this car still racing, two finished cars and one racing car at
            // segmentDelta -3 give rank 4.
            if (car.finishPosition != 0 ? finishPosition == 0 || car.finishPosition < finishPosition : finishPosition == 0 && car.segmentDelta < 0)
            {
                rank++;
            }
        }
        return rank;
    }
}
