/*
 * Simulates a two-wheeled kart and its rider as ten fixed-point Verlet points (1024 per unit),
 * tied together by spring, suspension and limit tables, and drives it from per-frame input bits.
 * Each update() handles input and integrates, relaxes the constraints, poses the body points from
 * the state table's animation, resolves ground contact through the Solver from Config, and then
 * takes bounding boxes. State numbers index data table 534; 9 is crashed and 12 is the other
 * non-riding state, and counted commands wait on a small stack until the running one completes.
 * Input can be recorded to a compact byte stream, replayed, and packed with car, tuning and track
 * bytes. init() must run before start(), setTuning(), load() or reset().
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Kart {
   public static final int MBOOSTER_MAX_INSTANCES = 2;
   /**
    * Per-state totals that clearEvents(true) keeps; within this class only start(), through
    * clearEvents(false), zeroes them.
    */
   public final int[] sessionCounts = new int[18];
   /**
    * Indexed by state number for completed animations (completeSegment). events[8] also gets half
    * turns and 13 full turns; 14 and 15 hold front- and rear-only frames past their thresholds; 16
    * and 17 hold negative and positive rotation scores at landing.
    */
   public final int[] events = new int[18];
   public int bonusCount;
   /**
    * Pending commands kept as a stack: pushCommand stores at ++queueTop and popCommand takes
    * queue[queueTop], so the latest command runs first. reset() sets queueTop to -1 for empty, and
    * at most five entries fit.
    */
   private final int[] queue = new int[5];
   private int queueTop;
   /**
    * Raised when a counted command arrives while the stack has room, lowered when a counted
    * animation completes, and cleared by land().
    */
   public int balance;
   /**
    * Counted animations completed since the last landing; land() moves the value into lastTally.
    */
   public int pendingTally;
   public int lastTally;
   /**
    * One slot per point index, holding the particle type requested for that point; 0 means none,
    * and reset() clears all ten.
    */
   public byte[] particleTypes;
   /**
    * Points 4 to 9 are the body points whose targets come from animation poses in placeSegment.
    */
   private static final int[] bodyIndices = new int[]{4, 5, 6, 7, 8, 9};
   /**
    * Two shorts (x then y) per body point, 12 in total.
    */
   private static final int bodyCoordCount;
   private int[] bodyBuffer;
   public int trackId;
   public int totalTime;
   public int runScore;
   public int resetCount;
   public boolean visible;
   public boolean paused;
   private int centerX;
   private int centerY;
   public int framePosition;
   public int state;
   private int animFrames;
   private boolean vulnerable;
   public int turnMeter;
   public int turnMeterMark;
   /**
    * Groups of four: two point indices, a rest value, and a stiffness out of 1024. initConstraints
    * overwrites the rest value from the starting layout, so this per-instance copy holds this
    * kart's values.
    */
   private final int[] bikeSprings;
   /**
    * Same four-value layout as bikeSprings; a stiffness below 1024 scales the force down (512
    * halves it, 128 keeps an eighth). Because the array is static, every kart's init() writes its
    * rest values here.
    */
   private static final int[] bodySprings = new int[]{4, 9, 0, 1024, 4, 6, 0, 1024, 4, 5, 0, 1024, 5, 8, 0, 1024, 8, 7, 0, 1024, 9, 5, 0, 512, 4, 8, 0, 128, 5, 7, 0, 128, 4, 7, 0, 128};
   /**
    * Groups of five: two point indices, two axis components that initConstraints replaces with a
    * perpendicular of the starting segment, and a minimum separation read by applySuspension.
    */
   private static final int[] bikeSuspension = new int[]{0, 2, 0, 0, 7680, 1, 3, 0, 0, 7680};
   private static final int[] noSuspension = new int[0];
   private static final int[] noLimits = new int[0];
   /**
    * Groups of five: the point kept in range, two points defining a line, an inverse length that
    * initConstraints fills from that line, and the distance the first point must keep from the
    * line.
    */
   private static final int[] bodyLimits = new int[]{8, 5, 7, 0, 128, 5, 8, 4, 0, 128, 6, 4, 7, 0, 128, 9, 4, 5, 0, 128, 4, 5, 8, 0, 2048};
   /**
    * Each point is seven ints: x and y (1024 per unit), previous x and y, force accumulated for
    * the next integrate(), and a weight from table 532 column 2 used by applySprings. Points 0 and
    * 1 define the kart axis; 2 and 3 are the contact points whose grip drives the kart.
    */
   public int[][] points;
   /**
    * Force vectors handed to Solver.solveAndStore per contact point: point 2 uses frontForce,
    * point 3 rearForce, the rest share defaultForce. applyDrive and integrate read frontForce as
    * the drive direction.
    */
   private int[] defaultForce;
   private int[] frontForce;
   private int[] rearForce;
   private boolean frontGripping;
   private boolean rearGripping;
   /**
    * Positive values count down to a reset in tickCountdown; a negative value means the run is
    * live, which enables recording, playback, tick counting and forceInput. start() sets 1 so the
    * next tickCountdown calls reset(), which leaves it at -1.
    */
   public int countdown;
   public boolean finished;
   public int trackPos;
   /**
    * +1 or -1; mirror() flips it, and placeOnGrid, suspension, limits and poses use it to flip the
    * layout.
    */
   public int direction;
   private boolean mirrorPending;
   private boolean resetPending;
   public int[] attributes;
   private int driveForce;
   private int steerLimit;
   /**
    * Frames since either wheel last touched ground; isStable and isSettling compare it with 8 and
    * 4.
    */
   public int airborneFrames;
   public long sessionTicks;
   public int lapCount;
   public int heldPlanes;
   /**
    * Kept in -1024..1024 by steer(); integrate() decays it on frames without a new steer input.
    */
   public int steering;
   public boolean steeringChanged;
   /**
    * Rects set by updateBounds: boundsA covers points 0 to 3, boundsB points 4 to 9, and
    * combinedBounds both.
    */
   public final int[] boundsB;
   public final int[] boundsA;
   public final int[] combinedBounds;
   public int boundsACenterX;
   public int boundsACenterY;
   public int boundsBCenterX;
   public int boundsBCenterY;
   public int carX;
   public int carY;
   public int dirX;
   public int dirY;
   private int prevDirY;
   private int prevDirX;
   public int prevCarX;
   public int prevCarY;
   public int prevBoundsBCenterX;
   public int prevBoundsBCenterY;
   /**
    * Horizontal range that integrate() clamps the ten points to; reset() keeps trackPos 71680 (70
    * units) inside it.
    */
   public static int trackMinX;
   public static int trackMaxX;
   public int boostsLeft;
   private int lastSide;
   private int sideScore;
   public boolean hasSideState;
   public int jumps;
   public int frontOnlyFrames;
   public int rearOnlyFrames;
   private int tuningIndex;
   private int carType;
   public boolean stuck;
   /**
    * 0 idle, 1 recording through recordWriter, 2 playing back through playbackReader.
    */
   private int recordMode;
   private int inputBits;
   private int lastInputBits;
   private int nextPlaybackTick;
   private int lastRecordedTick;
   /**
    * Packed input stream; stopPlayback and toByteArray set it to null.
    */
   public byte[] recording;
   public int tick;
   private ByteArrayOutputStream recordBuffer;
   private DataOutputStream recordWriter;
   private DataInputStream playbackReader;
   /**
    * Remaining frames for five effects, decremented in update(). Effect 1 nudges the axis points
    * forward, 2 doubles steering steps and turn progress, 3 halves gravity, and 4 is a cooldown
    * for command 7.
    */
   private int[] effectTimers;
   /**
    * Row per effect index: column 1 is the duration startEffect loads, and a column 0 of -1 keeps
    * that effect from setting effectActive.
    */
   public static final short[][] effectTable;
   /**
    * Rebuilt by update(): true when a running effect has a column 0 other than -1.
    */
   public boolean effectActive;

   /**
    * Allocates the small arrays and sets the starting direction; points stays null until init().
    */
   public Kart() {
      this.bikeSprings = new int[]{0, 1, 0, 1024, 1, 0, 0, 1024, 0, 2, 0, 1024, 1, 3, 0, 1024, 2, 1, 0, 980, 0, 3, 0, 1000};
      this.defaultForce = new int[2];
      this.frontForce = new int[2];
      this.rearForce = new int[2];
      this.direction = 1;
      this.boundsB = new int[4];
      this.boundsA = new int[4];
      this.combinedBounds = new int[4];
      this.effectTimers = new int[5];
      this.particleTypes = new byte[10];
   }

   /**
    * Loads the point layout from data table 532 (x, y and weight per row), then derives constraint
    * rest values from that layout. Previous positions stay 0 until placeOnGrid copies positions
    * into them.
    */
   public final void init() {
      this.attributes = new int[7];
      // The table needs at least ten rows, since integrate, placeOnGrid and mirror index points 0
      // to 9.
      int count = DataTable.getRowCount(532);
      this.points = new int[count][7];

      for(int idx = 0; idx < count; ++idx) {
         int[] point = this.points[idx];
         int px = DataTable.getValue(532, idx, 0);
         int py = DataTable.getValue(532, idx, 1);
         int pf = DataTable.getValue(532, idx, 2);
         // Shifting by 10 converts table units to the 1024-per-unit fixed point used throughout.
         point[0] = px << 10;
         point[1] = py << 10;
         point[6] = pf;
      }

      this.initConstraints(this.bikeSprings, bikeSuspension, noLimits);
      this.initConstraints(bodySprings, noSuspension, bodyLimits);
      this.bodyBuffer = new int[bodyCoordCount];
   }

   /**
    * Begins a run with the given car type: clears scores, times, counters, boosts and all event
    * totals, including session totals; countdown 1 makes the next tickCountdown call reset().
    */
   public final void start(int type) {
      this.carType = type;
      this.direction = 1;
      this.turnMeter = 0;
      this.mirrorPending = false;
      this.countdown = 1;
      this.finished = false;
      this.runScore = 0;
      this.totalTime = 0;
      this.jumps = 0;
      this.resetCount = 0;
      this.boostsLeft = 0;
      this.tick = 0;
      this.paused = false;
      this.sessionTicks = 0L;
      this.clearEvents(false);
   }

   /**
    * Copies seven tuning values from table 535. applyDrive reads 4 as drive power and 5 as the
    * velocity at which drive fades; integrate reads 6 as steering torque. attributes exists only
    * after init().
    */
   public final void setTuning(int index) {
      this.tuningIndex = index;

      for(int t = 0; t < 7; ++t) {
         this.attributes[t] = DataTable.getValue(535, index, t);
      }

   }

   /**
    * Stops update() from doing anything; during playback it also ends playback, which drops the
    * recording.
    */
   public final void pause() {
      this.paused = true;
      if(this.hasRecording() && this.recordMode == 2) {
         this.stopPlayback();
      }

   }

   /**
    * False for crashed (9) and 12, the states where body constraints take over and commands other
    * than 9 are ignored.
    */
   public final boolean isRiding() {
      return this.state != 9 && this.state != 12;
   }

   public final boolean isCrashed() {
      return this.state == 9;
   }

   // Fills in rest lengths, normals and inverse lengths of the constraint tables from the initial point layout.
   private void initConstraints(int[] pairs, int[] dirs, int[] limits) {
      for(int k = 0; k < pairs.length; k += 4) {
         int[] from = this.points[pairs[k]];
         int[] to = this.points[pairs[k + 1]];
         int dx = to[0] - from[0];
         int dy = to[1] - from[1];
         // This stores the squared rest length (>>10) in the third slot, which applySprings later
         // reads as the rest value of its force. The two points of a pair must differ in x or y.
         pairs[k + 2] = dx * dx + dy * dy >> 10;
      }

      for(int k = 0; k < dirs.length; k += 5) {
         int[] from = this.points[dirs[k]];
         int[] to = this.points[dirs[k + 1]];
         int dx = to[0] - from[0];
         int dy = to[1] - from[1];
         // Segment length via fixedSqrt of the >>10 squared length; the two points must differ, or
         // the divisions below fail.
         int dist = GameRenderer.fixedSqrt(dx * dx + dy * dy >> 10);
         // (dy, -dx) scaled by 1024 over the length gives a perpendicular of the segment: a
         // segment pointing straight down by L with length L gives (-1024, 0).
         int nx = (dy << 10) / dist;
         int ny = -((dx << 10) / dist);
         dirs[k + 2] = nx;
         dirs[k + 3] = ny;
      }

      // Slots 1 and 2 are the line points; slot 0, the constrained point, is not read here.
      for(int k = 0; k < limits.length; k += 5) {
         int[] from = this.points[limits[k + 1]];
         int[] to = this.points[limits[k + 2]];
         limits[k + 3] = GameRenderer.inverseDistance(to[0] - from[0], to[1] - from[1]);
      }

   }

   /**
    * Shifts current and previous positions together, so velocities are unchanged.
    */
   public final void translate(int x, int y) {
      for(int idx = 0; idx < this.points.length; ++idx) {
         int[] point = this.points[idx];
         point[0] += x;
         point[1] += y;
         point[2] += x;
         point[3] += y;
      }

   }

   /**
    * Bits accumulate until processInput: the low four bits carry a command, 16 and 32 steer one
    * way or the other, and 64 and 128 select drive modes.
    */
   public final void addInput(int bits) {
      this.inputBits |= bits;
   }

   /**
    * Recomputes driveForce and steerLimit from the drive bits, already masked to 64 and 128. Drive
    * needs bit 128 and front grip; bit 64 alone raises the wheels' contact limit from 512 to 8192.
    */
   private void applyDrive(int bits) {
      this.driveForce = 0;
      this.steerLimit = 512;
      int[] wheel = this.points[2];
      int dx = wheel[0] - wheel[2];
      int dy = wheel[1] - wheel[3];
      if(this.canSteer()) {
         if((bits & 128) != 0) {
            if(this.frontGripping) {
               // Speed of point 2 along the drive direction, from current minus previous position,
               // taken as a magnitude.
               int proj = this.frontForce[0] * dx + this.frontForce[1] * dy >> 10;
               if(proj < 0) {
                  proj = -proj;
               }

               int maxForce = this.attributes[5];
               int power = this.attributes[4];
               // Both bits together spend one boost per frame, adding 500 to power and 4000 to the
               // limit.
               if((bits & 192) == 192 && this.boostsLeft > 0) {
                  power += 500;
                  maxForce += 4000;
                  --this.boostsLeft;
                  this.tryQueueParticle(2, 2, true);
               }

               // Unused share of the limit out of 1024: with limit 4000, proj 2000 gives 512 and
               // proj 3000 gives 256, and a proj above the limit makes it negative.
               int clamped = (maxForce - proj << 10) / maxForce;
               int limit = clamped > 1024?1024:clamped;
               // Above 756 the factor drops to 512, so with power 800 drive is 400 at rest, 400 at
               // proj 2000 of 4000, and 200 at proj 3000.
               this.driveForce = (limit > 756?512:limit) * power >> 10;
            }
         } else if((bits & 64) == 64) {
            this.steerLimit = 8192;
         }
      }

      // While effect 1 runs, points 0 and 1 get a push of twice the axis vector each frame, and
      // point 0 may queue a particle.
      if(this.effectTimers[1] > 0) {
         int nudgeX = this.dirX * 2048 >> 10;
         int nudgeY = this.dirY * 2048 >> 10;
         this.points[0][4] += nudgeX;
         this.points[0][5] += nudgeY;
         this.points[1][4] += nudgeX;
         this.points[1][5] += nudgeY;
         this.tryQueueParticle(0, 2, true);
      }

   }

   /**
    * Each call moves steering by 128 (256 with effect 2) toward dir, first dropping to 0 if it
    * pointed the other way; crashed karts ignore it. From -512, steer(1) gives 128.
    */
   private void steer(int dir) {
      if(this.canSteer()) {
         if(this.steering * dir < 0) {
            this.steering = 0;
         }

         this.steering += dir << 7;
         if(this.effectTimers[2] > 0) {
            this.steering += dir << 7;
         }

         if(this.steering < -1024) {
            this.steering = -1024;
         }

         if(this.steering > 1024) {
            this.steering = 1024;
         }

         this.steeringChanged = true;
      }
   }

   /**
    * Respawns the kart at trackPos: clears motion, counters, effects, the stack and events
    * (keeping session totals), halves boostsLeft, lays the points out, lifts them onto the
    * surface, and lets them settle for nine frames before live play.
    */
   public final void reset() {
      this.frontGripping = false;
      this.rearGripping = false;
      this.turnMeter = 0;
      this.turnMeterMark = 0;
      this.lapCount = 0;
      this.heldPlanes = 0;
      // -1 marks the command stack as empty.
      this.queueTop = -1;
      this.balance = 0;
      this.pendingTally = 0;
      this.lastTally = 0;
      this.dirY = 0;
      this.dirX = 0;
      this.steering = 0;
      this.steeringChanged = false;
      this.frontForce[0] = 0;
      this.frontForce[1] = 0;
      this.rearForce[0] = 0;
      this.rearForce[1] = 0;
      this.defaultForce[0] = 0;
      this.defaultForce[1] = 1;
      this.driveForce = 0;
      this.steerLimit = 0;
      this.steeringChanged = false;
      this.clearEffects();
      this.resetState();
      this.clearEvents(true);
      this.boostsLeft >>= 1;
      this.inputBits = 0;
      // Keeps 70 units of room on both sides of the spawn point.
      this.trackPos = GameRenderer.clamp(this.trackPos, trackMinX + 71680, trackMaxX - 71680);
      int startX = this.trackPos;
      int[] front = this.points[2];
      int[] rear = this.points[3];
      this.placeOnGrid(startX);
      int fx = front[0];
      int rx = rear[0];
      int fy = front[1];
      int ry = rear[1];
      Solver solver = Config.getField();
      // Surface samples at both wheel x positions, plus 512; the wheel with the larger value is
      // lifted onto it, the front one on a tie.
      int frontScore = solver.sampleCurve(fx) + 512;
      int rearScore;
      int[] leadPts;
      int leadX;
      int bestScore;
      int bestY;
      if((rearScore = solver.sampleCurve(rx) + 512) <= frontScore) {
         leadPts = front;
         leadX = fx;
         bestScore = frontScore;
         bestY = fy;
      } else {
         leadPts = rear;
         leadX = rx;
         bestScore = rearScore;
         bestY = ry;
      }

      int leadY = bestY;
      // Moves the whole layout so the chosen wheel sits at its sample plus 512, i.e. the raw
      // sample plus 1024.
      this.translate(0, bestScore - leadY + 512);
      this.updateBounds();
      solver.updateBodyHeading(this);

      // The pre-decrement runs the body nine times. Each pass pushes both wheels down, pins the
      // chosen wheel's x, and sets countdown to 0 so processInput neither records nor advances
      // tick.
      int iter = 10;
      while(--iter > 0) {
         front[5] = -512;
         rear[5] = -512;
         leadPts[0] = leadX;
         this.countdown = 0;
         this.update();
         this.relax(this.bikeSprings, bikeSuspension, noLimits);
         this.checkCollisions();
      }

      // Copying positions into the previous slots discards any velocity built up while settling.
      for(iter = 0; iter < 10; ++iter) {
         int[] point = this.points[iter];
         point[2] = point[0];
         point[3] = point[1];
      }

      // countdown is 0 after settling, so this makes it -1 and the run live.
      --this.countdown;

      for(iter = 0; iter < 10; ++iter) {
         this.particleTypes[iter] = 0;
      }

      this.frontOnlyFrames = 0;
      this.rearOnlyFrames = 0;
      this.airborneFrames = 0;
      this.updateBounds();
      Config.getField().refreshCamera(this);
   }

   /**
    * Lays the ten points out from table 532 around centerX with zero velocity. When driving left,
    * x is reflected about spacing: with table x 0 and 40 for points 0 and 1, spacing is 20 units
    * and a point at 30 lands at 10.
    */
   private void placeOnGrid(int centerX) {
      int spacing = (DataTable.getValue(532, 1, 0) - DataTable.getValue(532, 0, 0) << 10) >> 1;

      for(int idx = 0; idx < 10; ++idx) {
         int[] point = this.points[idx];
         int baseX = DataTable.getValue(532, idx, 0) << 10;
         int baseY = DataTable.getValue(532, idx, 1) << 10;
         if(this.direction < 0) {
            baseX = spacing + (spacing - baseX);
         }

         point[2] = point[0] = baseX + centerX;
         point[3] = point[1] = baseY;
         point[4] = 0;
         point[5] = 0;
      }

   }

   // Writes the input byte only when it changed, preceded by the tick delta since the last write.
   private void recordInput() {
      int delta = this.tick - this.lastRecordedTick;
      // The tick-0 write has delta 0, so only the bits go out; a delta of 255 forces a write so
      // each delta fits in one byte. Bits 0 at tick 0 and 128 at tick 7 produce bytes 0, 7, 128.
      if(this.tick == 0 || this.inputBits != this.lastInputBits || delta >= 255) {
         try {
            this.lastRecordedTick = this.tick;
            if(delta != 0) {
               this.recordWriter.writeByte(delta);
            }

            this.recordWriter.writeByte(this.inputBits);
         } catch (Exception ignored) {
            ;
         }

         this.lastInputBits = this.inputBits;
      }
   }

   /**
    * Runs once per update: records or replays input while live, executes any command in the low
    * four bits, applies drive and steering, then integrates. Outside playback the bits are
    * cleared, so callers must addInput every frame; during playback they persist until the stream
    * changes them.
    */
   private void processInput() {
      if(this.countdown < 0) {
         if(this.recordMode == 1) {
            this.recordInput();
         } else if(this.recordMode == 2) {
            this.playbackInput();
         }

         ++this.tick;
      }

      // bits keeps the value from before the command bits are cleared, and the steering checks
      // below read it.
      int bits;
      if(((bits = this.inputBits) & 15) != 0) {
         this.handleCommand(bits & 15, false);
         this.inputBits &= -16;
      }

      this.applyDrive(this.inputBits & 192);
      if((bits & 32) != 0) {
         this.steer(1);
      }

      if((bits & 16) != 0) {
         this.steer(-1);
      }

      if(this.recordMode != 2) {
         this.inputBits = 0;
      }

      this.integrate();
   }

   /**
    * Reads a bits byte and then the delta to the next change, matching recordInput's order of
    * bits, delta, bits and so on. Bytes 0, 7, 128 set bits 0 at tick 0 and 128 at tick 7.
    */
   private void playbackInput() {
      if(this.nextPlaybackTick <= this.tick) {
         try {
            this.inputBits = this.playbackReader.readUnsignedByte();
            this.nextPlaybackTick += this.playbackReader.readUnsignedByte();
         } catch (Exception ignored) {
            // At the end of the stream no further reads happen, and the last bits read stay in
            // effect.
            this.nextPlaybackTick = Integer.MAX_VALUE;
         }

      }
   }

   // Verlet step: applies the accumulated forces and gravity, clamped to the track's horizontal range.
   private final void integrate() {
      int[][] pts = this.points;
      if(this.frontGripping) {
         int[] wheel = pts[2];
         // Drive is added to point 2's force along frontForce, signed by direction, and only while
         // that wheel grips.
         wheel[4] += this.driveForce * this.direction * this.frontForce[0] >> 10;
         wheel[5] += this.driveForce * this.direction * this.frontForce[1] >> 10;
      }

      // Equal and opposite forces perpendicular to the axis on points 0 and 1 turn the kart about
      // their midpoint.
      if(this.steering != 0) {
         int[] p0 = pts[0];
         int[] p1 = pts[1];
         int nx = -this.dirY;
         int ny = this.dirX;
         int torque = this.attributes[6] * this.steering >> 10;
         int fx = nx * torque >> 10;
         int fy = ny * torque >> 10;
         p0[4] += fx;
         p0[5] += fy;
         p1[4] -= fx;
         p1[5] -= fy;
         // Without a new steer input this frame, steering decays to 3/4: 1024, 768, 576 and so on.
         // The +1 for negatives undoes the downward rounding of the shift, so -1 becomes 0 instead
         // of sticking.
         if(!this.steeringChanged) {
            this.steering = this.steering * 768 >> 10;
            this.steering += this.steering < 0?1:0;
         }

         this.steeringChanged = false;
      }

      int minX = trackMinX;
      int maxX = trackMaxX;
      // Gravity per frame in position units; effect 3 halves it.
      int gravity = 256;
      if(this.effectTimers[3] > 0) {
         gravity = 128;
      }

      for(int idx = 0; idx < 10; ++idx) {
         int[] pt = pts[idx];
         int x = pt[0];
         int y = pt[1];
         // Verlet step: next = current + (current - previous) + accumulated force; the force slots
         // are then cleared for the next frame.
         int nextX = x + (x - pt[2] + pt[4]);
         int nextY = y + (y - pt[3] + pt[5]) - gravity;
         pt[4] = 0;
         pt[5] = 0;
         // Hitting either edge of the range also resets the front-only frame count.
         if(nextX < minX) {
            nextX = minX;
            this.frontOnlyFrames = 0;
         }

         if(nextX > maxX) {
            nextX = maxX;
            this.frontOnlyFrames = 0;
         }

         pt[0] = nextX;
         pt[1] = nextY;
         pt[2] = x;
         pt[3] = y;
      }

   }

   /**
    * Called per frame by the owner. A finished run is held at -1; otherwise a positive countdown
    * decrements and calls reset() on reaching 0, while negative values keep decreasing.
    */
   public final void tickCountdown() {
      if(this.finished) {
         this.countdown = -1;
      } else {
         if(this.countdown != 0 && --this.countdown == 0) {
            this.reset();
         }

      }
   }

   /**
    * Order matters: a pending mirror uses last frame's axis, constraints correct the integrated
    * positions, pose and collisions work on corrected points, and bounds come last so they and the
    * previous-frame copies mirror() needs reflect final positions.
    */
   public final void update() {
      if(!this.paused) {
         if(this.mirrorPending) {
            this.mirror();
            this.mirrorPending = false;
         }

         if(this.resetPending) {
            this.turnMeterMark = 0;
            this.turnMeter = 0;
            this.resetPending = false;
         }

         this.processInput();
         this.solveConstraints();
         this.stepPhysics();
         this.checkCollisions();
         this.updateBounds();
         this.effectActive = false;

         for(int idx = 0; idx < 5; ++idx) {
            if(this.effectTimers[idx] > 0) {
               --this.effectTimers[idx];
               if(effectTable[idx][0] != -1) {
                  this.effectActive = true;
               }
            }
         }

      }
   }

   /**
    * Starts or restarts an effect with its table duration, e.g. 50 frames for effect 2.
    */
   public final void startEffect(int index) {
      this.effectTimers[index] = effectTable[index][1];
   }

   public final int getEffectTime(int index) {
      return this.effectTimers[index];
   }

   private void clearEffects() {
      for(int idx = 0; idx < 5; ++idx) {
         this.effectTimers[idx] = 0;
      }

   }

   /**
    * Body constraints act only when not riding; while riding, the body points follow animation
    * poses instead.
    */
   private final void solveConstraints() {
      this.relax(this.bikeSprings, bikeSuspension, noLimits);
      if(!this.isRiding()) {
         this.relax(bodySprings, noSuspension, bodyLimits);
      }

   }

   /**
    * Saves last frame's centers and axis first; mirror() rebuilds previous positions from them.
    * carX and carY end as the midpoint of points 0 and 1.
    */
   private void updateBounds() {
      this.prevCarX = this.carX;
      this.prevCarY = this.carY;
      this.prevBoundsBCenterX = this.boundsBCenterX;
      this.prevBoundsBCenterY = this.boundsBCenterY;
      this.prevDirX = this.dirX;
      this.prevDirY = this.dirY;
      int[][] pts = this.points;
      int minY = Integer.MAX_VALUE;
      int minX = Integer.MAX_VALUE;
      int maxY = Integer.MIN_VALUE;
      int maxX = Integer.MIN_VALUE;

      int k;
      int px;
      int py;
      int[] pt;
      for(k = 0; k < 4; ++k) {
         px = (pt = pts[k])[0];
         py = pt[1];
         minX = px < minX?px:minX;
         maxX = px > maxX?px:maxX;
         minY = py < minY?py:minY;
         maxY = py > maxY?py:maxY;
      }

      DataTable.setRect(this.boundsA, minX, minY, maxX - minX, maxY - minY);
      int minYB = Integer.MAX_VALUE;
      int minXB = Integer.MAX_VALUE;
      int maxYB = Integer.MIN_VALUE;
      int maxXB = Integer.MIN_VALUE;

      for(k = 4; k < 10; ++k) {
         px = (pt = pts[k])[0];
         py = pt[1];
         minXB = px < minXB?px:minXB;
         maxXB = px > maxXB?px:maxXB;
         minYB = py < minYB?py:minYB;
         maxYB = py > maxYB?py:maxYB;
      }

      DataTable.setRect(this.boundsB, minXB, minYB, maxXB - minXB, maxYB - minYB);
      DataTable.copyRect(this.combinedBounds, this.boundsA);
      DataTable.unionRect(this.combinedBounds, this.boundsB);
      this.boundsACenterX = this.boundsA[0] + this.boundsA[2] >> 1;
      this.boundsACenterY = this.boundsA[1] + this.boundsA[3] >> 1;
      this.boundsBCenterX = this.boundsB[0] + this.boundsB[2] >> 1;
      this.boundsBCenterY = this.boundsB[1] + this.boundsB[3] >> 1;
      int[] p0 = pts[0];
      int[] p1 = pts[1];
      this.carX = p1[0] + p0[0] >> 1;
      this.carY = p1[1] + p0[1] >> 1;
   }

   /**
    * Two full passes let corrections from later constraints feed back into earlier ones.
    */
   private void relax(int[] springs, int[] suspension, int[] limits) {
      for(int pass = 0; pass < 2; ++pass) {
         this.applySprings(springs);
         this.applySuspension(suspension);
         this.enforceLimits(limits);
      }

   }

   /**
    * For each group, measures how far the first point lies from the line through the other two,
    * along that line's normal. When (distance - limit) times direction is negative, it moves the
    * point by that amount along the normal, so flipping direction flips which side counts as
    * inside. Longs hold the fixed-point products.
    */
   private void enforceLimits(int[] chains) {
      int idx = 0;
      int[][] pts = this.points;
      int length = chains.length;

      while(idx < length) {
         int[] p1 = pts[chains[idx++]];
         int[] p2 = pts[chains[idx++]];
         int[] p3 = pts[chains[idx++]];
         long invLength = chains[idx++];
         long limit = (long)chains[idx++];
         long ax = (long)(p2[0] - p1[0]);
         long ay = (long)(p2[1] - p1[1]);
         long bx = -(p2[1] - p3[1]) * invLength >> 10;
         long by = (p2[0] - p3[0]) * invLength >> 10;
         long excess;
         if((excess = (ax * bx + ay * by >> 10) - limit) * (long)this.direction < 0L) {
            p1[0] = (int)((long)p1[0] + (excess * bx >> 10));
            p1[1] = (int)((long)p1[1] + (excess * by >> 10));
         }
      }

   }

   /**
    * computeAxes first refreshes dirX, dirY and the axis midpoint, which placeSegment uses later
    * in the frame. Each group's two components are rotated into the kart frame, front flipped by
    * direction, to give a direction v.
    */
   private void applySuspension(int[] chains) {
      this.computeAxes();
      int axisX = this.dirX;
      int axisY = this.dirY;
      int[][] pts = this.points;
      int idx = 0;
      int length = chains.length;

      while(idx < length) {
         int[] p1 = pts[chains[idx++]];
         int[] p2 = pts[chains[idx++]];
         int front = chains[idx++] * this.direction;
         int right = chains[idx++];
         int rest = chains[idx++];
         int vx = (front * axisX - right * axisY) >> 10;
         int vy = (front * axisY + right * axisX) >> 10;
         // Separation of the pair along v; each point takes half of it (>>11), which removes it,
         // keeping the pair aligned across v.
         long proj = ((long)(p2[0] - p1[0]) * (long)vx + (long)(p2[1] - p1[1]) * (long)vy) >> 10;
         int mx = (int)((long)vx * proj >> 11);
         int my = (int)((long)vy * proj >> 11);
         p1[0] += mx;
         p1[1] += my;
         p2[0] -= mx;
         p2[1] -= my;
         int nx = -vy;
         int ny = vx;
         long slack;
         // Along the perpendicular n, a separation below rest is split the same way, pushing the
         // points apart to rest; larger separations are left alone.
         if((slack = (((long)(p2[0] - p1[0]) * (long)nx + (long)(p2[1] - p1[1]) * (long)ny) >> 10) - (long)rest) < 0L) {
            int sx = (int)slack * nx >> 11;
            int sy = (int)slack * ny >> 11;
            p1[0] += sx;
            p1[1] += sy;
            p2[0] -= sx;
            p2[1] -= sy;
         }
      }

   }

   /**
    * Each group holds a squared rest value, compared with the current squared length (>>10). The
    * factor rest*1024/(current+rest) - 512 is 0 at rest, positive when compressed and negative
    * when stretched: rest 100 with current 50 gives 170, and with current 300 gives -256. p2 moves
    * along p1→p2 by that fraction and p1 the opposite way.
    */
   private void applySprings(int[] chains) {
      int idx = 0;
      int length = chains.length;
      int[][] pts = this.points;

      while(idx < length) {
         int[] p1 = pts[chains[idx++]];
         int[] p2 = pts[chains[idx++]];
         long restLengthSq = (long)chains[idx++];
         int damp = chains[idx++];
         long ldx = (long)(p2[0] - p1[0]);
         long ldy = (long)(p2[1] - p1[1]);
         int force = (int)((restLengthSq << 10) / ((ldx * ldx + ldy * ldy >> 10) + restLengthSq)) - 512;
         int w1 = p1[6];
         int w2 = p2[6];
         // With unequal weights the force is divided by their sum and each point moves by its own
         // weight's share, so the point with the larger weight moves further; equal weights act as
         // 1 each.
         if(w1 != w2) {
            force /= w1 + w2;
         } else {
            w1 = 1;
            w2 = 1;
         }

         if(damp != 1024) {
            force = force * damp >> 10;
         }

         long mx = ldx * (long)force >> 10;
         long my = ldy * (long)force >> 10;
         p1[0] -= (int)mx * w1;
         p1[1] -= (int)my * w1;
         p2[0] += (int)mx * w2;
         p2[1] += (int)my * w2;
      }

   }

   /**
    * Resolves ground contact through the Solver point by point, 0 to 4 while not crashed and 0 to
    * 8 when crashed. It then updates grip, airborne and rotation tracking, crash checks, one-wheel
    * counters and landing.
    */
   private void checkCollisions() {
      Solver solver = Config.getField();
      int count = this.state != 9?5:10;

      for(int idx = 0; idx < count; ++idx) {
         if(idx != 9) {
            boolean isWheel = idx == 2 || idx == 3;
            int[] force = this.defaultForce;
            if(idx == 2) {
               force = this.frontForce;
            } else if(idx == 3) {
               force = this.rearForce;
            }

            // Wheels use the limit set by applyDrive, other points 512, and points 5 onward eight
            // times that; the Solver gets the limit divided by 32.
            int limit = isWheel?this.steerLimit:512;
            if(idx >= 5) {
               limit <<= 3;
            }

            int depth;
            // depth is the negated Solver result; above 32 it queues particle type 1 for that
            // point, and any positive value counts as touching.
            if((depth = -solver.solveAndStore(this.points[idx], force, limit >> 5, 1024)) != 0 && depth > 32) {
               this.tryQueueParticle(idx, 1, false);
            }

            boolean touching = depth > 0;
            if(idx == 2) {
               this.frontGripping = touching;
            }

            if(idx == 3) {
               this.rearGripping = touching;
            }

            // Point 4 touching the ground during live play forces command 9, a crash.
            if(idx == 4 && touching && this.countdown < 0) {
               this.forceInput(9);
            }
         }
      }

      // Counting first and zeroing on grip makes this the number of frames since the last wheel
      // contact. While airborne, rotation tracking starts on the first such frame and follows the
      // wheel axis.
      ++this.airborneFrames;
      if(this.frontGripping | this.rearGripping) {
         this.airborneFrames = 0;
      } else {
         this.startTurnCount();
         this.trackSide();
      }

      // Ground contact within the first eight airborne frames while the current animation is
      // vulnerable crashes the kart.
      if(this.isStable() && this.vulnerable) {
         this.forceInput(9);
      }

      // The one-wheel counters reset each other, and both wheels down ends the airborne phase in
      // land().
      if(this.state != 9) {
         if(this.frontGripping && !this.rearGripping) {
            ++this.frontOnlyFrames;
            this.rearOnlyFrames = 0;
         }

         if(!this.frontGripping && this.rearGripping) {
            ++this.rearOnlyFrames;
            this.frontOnlyFrames = 0;
         }

         if(this.frontGripping && this.rearGripping) {
            this.land();
         }
      }

   }

   /**
    * Acts only in state 12: switches to crashed with a 75-frame countdown to reset.
    */
   public final void beginPit() {
      if(this.state == 12) {
         this.countdown = 75;
         this.state = 9;
      }

   }

   /**
    * Turns the airborne and one-wheel phase into events. Front-only frames beyond 35 and rear-only
    * beyond 30 go to events 14 and 15, and the rotation score to 17 if positive or to 16 as a
    * magnitude if negative. Items are then collected and the per-jump counters clear.
    */
   private void land() {
      if(this.frontOnlyFrames > 35) {
         this.events[14] = this.frontOnlyFrames - 35;
      }

      if(this.rearOnlyFrames > 30) {
         this.events[15] = this.rearOnlyFrames - 30;
      }

      if(this.hasSideState) {
         int score;
         if((score = this.takeSideScore()) > 0) {
            this.events[17] += score;
         }

         if(score < 0) {
            this.events[16] -= score;
         }
      }

      Config.collectItems(this);
      this.frontOnlyFrames = 0;
      this.rearOnlyFrames = 0;
      this.lastTally = this.pendingTally;
      this.pendingTally = 0;
      this.balance = 0;
      this.bonusCount = 0;
   }

   /**
    * Axis unit vector from point 0 to point 1, scaled by 1024, plus their midpoint; the two points
    * must not coincide.
    */
   private void computeAxes() {
      int[] p0 = this.points[0];
      int[] p1 = this.points[1];
      int dx = p1[0] - p0[0];
      int dy = p1[1] - p0[1];
      int len = GameRenderer.fixedDistance(dx, dy);
      this.dirX = (dx << 10) / len;
      this.dirY = (dy << 10) / len;
      this.centerX = p0[0] + p1[0] >> 1;
      this.centerY = p0[1] + p1[1] >> 1;
   }

   private boolean canSteer() {
      return this.state != 9;
   }

   /**
    * Overlaps isSettling: airborne counts 4 to 7 make both true.
    */
   public final boolean isStable() {
      return this.airborneFrames < 8;
   }

   public final boolean isSettling() {
      return this.airborneFrames >= 4;
   }

   public final boolean isAnimating() {
      return this.state != 0;
   }

   /**
    * Clears the tick counters and input state shared by recording and playback.
    */
   private void resetRecord() {
      this.tick = 0;
      this.nextPlaybackTick = 0;
      this.lastRecordedTick = 0;
      this.inputBits = 0;
      this.lastInputBits = 0;
   }

   public final void startRecording() {
      this.resetRecord();
      this.recordBuffer = new ByteArrayOutputStream();
      this.recordWriter = new DataOutputStream(this.recordBuffer);
      this.recordMode = 1;
   }

   /**
    * Does nothing unless recording; otherwise closes the writer and keeps the bytes unless discard
    * is true.
    */
   public final void stopRecording(boolean discard) {
      if(this.recordMode == 1) {
         DataTable.close(this.recordWriter);
         this.recording = discard?null:this.recordBuffer.toByteArray();
         this.recordWriter = null;
         this.recordBuffer = null;
         this.recordMode = 0;
      }

   }

   /**
    * Replays the stored recording from tick 0; without one it does nothing.
    */
   public final void startPlayback() {
      if(this.hasRecording()) {
         this.resetRecord();
         this.playbackReader = DataTable.openStream(this.recording);
         this.recordMode = 2;
      }

   }

   /**
    * Also drops the recording, so it can be neither replayed nor saved afterwards.
    */
   private void stopPlayback() {
      this.recordMode = 0;
      if(this.hasRecording()) {
         DataTable.close(this.playbackReader);
      }

      this.playbackReader = null;
      this.recording = null;
   }

   public final boolean isRecording() {
      return this.recordMode == 1;
   }

   private boolean hasRecording() {
      return this.recording != null;
   }

   /**
    * Reads the layout written by toByteArray: the header int and the time int are skipped, car
    * type, tuning and track are restored, and the input stream becomes the recording. A read
    * failure leaves no recording.
    */
   public final void load(byte[] data) {
      this.recordMode = 0;
      DataInputStream stream = DataTable.openStream(data);

      try {
         stream.readInt();
         this.carType = stream.readUnsignedByte();
         this.setTuning(stream.readUnsignedByte());
         this.trackId = stream.readUnsignedByte();
         stream.readInt();
         this.recording = new byte[stream.readInt()];
         DataTable.readFully(stream, this.recording);
      } catch (Exception ignored) {
         this.recording = null;
      } finally {
         DataTable.close(stream);
      }

   }

   /**
    * Writes header, car type, tuning index, track id, totalTime, length and the recorded bytes in
    * the order load() reads them, then clears the recording.
    */
   public final byte[] toByteArray() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         // Fixed header int; load() reads it without checking it.
         out.writeInt(1313822035);
         out.writeByte(this.carType);
         out.writeByte(this.tuningIndex);
         out.writeByte(this.trackId);
         out.writeInt(this.totalTime);
         out.writeInt(this.recording.length);
         out.write(this.recording);
      } catch (Exception ignored) {
         ;
      } finally {
         DataTable.close(out);
      }

      this.recording = null;
      return buffer.toByteArray();
   }

   /**
    * Replaces the command bits with cmd, only during live play; the next processInput executes it.
    */
   public final void forceInput(int cmd) {
      if(this.countdown < 0) {
         this.inputBits &= -16;
         this.inputBits |= cmd;
      }
   }

   /**
    * Starts a state change, and non-riding karts accept only 9. force is true when the command
    * comes from the stack or completeSegment, which skips counting and queueing.
    */
   private void handleCommand(int cmd, boolean force) {
      if(this.isRiding() || cmd == 9) {
         // Command 7 has a cooldown (effect 4, 15 frames). Even when it starts the cooldown, it
         // goes on only if |dirX| is at least 724 of 1024, an axis within about 45 degrees of
         // horizontal.
         if(cmd == 7) {
            if(this.getEffectTime(4) > 0) {
               return;
            }

            this.startEffect(4);
            if(Math.abs(this.dirX) < 724) {
               return;
            }
         }

         // Column 6 of table 534, set on either the current or the new state, prevents queueing;
         // column 7 marks counted states.
         boolean currentLocked = DataTable.getValue(534, this.state, 6) != 0;
         boolean nextLocked = DataTable.getValue(534, cmd, 6) != 0;
         if(!force) {
            boolean counted = DataTable.getValue(534, cmd, 7) != 0;
            if(counted && this.queueTop < 4) {
               ++this.balance;
            }

            // Counted tricks started while riding are queued instead of interrupting the current one.
            if(counted && this.isRiding() && !currentLocked && !nextLocked) {
               this.pushCommand(cmd);
               return;
            }
         }

         // Command 8 adds half a turn (512) to the turn meter instead of changing state; any other
         // command equal to the current state is ignored.
         if(cmd == 8) {
            this.turnMeter += 512;
         } else if(this.state != cmd) {
            // Crash: clears events and effects, schedules a reset in 75 frames, clears an
            // unfinished turn on the next update, and stores carX as the respawn position.
            if(cmd == 9) {
               this.clearEvents(true);
               this.clearEffects();
               this.countdown = 75;
               if(this.turnMeter > this.turnMeterMark) {
                  this.resetPending = true;
               }

               this.trackPos = this.carX;
               Config.getField().registerBody(this);
            } else if(cmd == 12) {
               Config.getField().registerBody(this);
            } else {
               // Other states load their frame count from the animation table.
               this.animFrames = getAnimFrames(cmd);
            }

            this.state = cmd;
            this.framePosition = 0;
         }

      }
   }

   /**
    * Returns false and drops the command when all five slots are taken.
    */
   private boolean pushCommand(int command) {
      if(this.queueTop < 4) {
         this.queue[++this.queueTop] = command;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Back to idle (state 0) with its frame count.
    */
   private void resetState() {
      this.state = 0;
      this.framePosition = 0;
      this.animFrames = getAnimFrames(this.state);
   }

   /**
    * Starts the newest queued command with force set, so it is not queued again.
    */
   private void popCommand() {
      if(this.queueTop >= 0) {
         this.handleCommand(this.queue[this.queueTop], true);
         --this.queueTop;
      }
   }

   /**
    * Runs the pose animation only for riding states; idle maps steering to a frame, and other
    * states advance one frame per call.
    */
   private void stepPhysics() {
      if(this.state >= 0) {
         if(this.state != 9) {
            if(this.state != 12) {
               int anim = DataTable.getValue(534, this.state, 3);
               int interruptible = DataTable.getValue(534, this.state, 5);
               int margin = DataTable.getValue(534, this.state, 9);
               if(this.state == 0) {
                  // While idle, steering selects the pose frame. The range -1024..1024 maps to
                  // 0..(animFrames-1)<<10. For example, full steer with animFrames 5 gives 1024*4,
                  // which is frame 4.
                  this.framePosition = (this.steering * this.direction + 1024 >> 1) * (this.animFrames - 1);
               }

               int frame = this.framePosition >> 10;
               int lastFrame = this.animFrames - 1;
               // A state is vulnerable, so a landing crashes it, while an interruptible animation
               // is more than margin frames short of its last frame, or while a turn has
               // progressed past 192 with more than 192 still to go.
               this.vulnerable = interruptible == 1 && frame < lastFrame - margin;
               this.vulnerable |= this.turnMeter > 0 && this.turnMeterMark > 192 && this.turnMeter - this.turnMeterMark > 192;
               this.placeSegment(anim, frame);
               this.applyEvents(frame);
               this.updateProgress();
               this.completeSegment(lastFrame);
            }
         }
      }
   }

   private void completeSegment(int lastFrame) {
      if(this.state != 0) {
         this.framePosition += 1024;
         // framePosition advances one frame (1024) per step. The trick completes after passing the
         // last frame.
         if(this.framePosition > lastFrame << 10) {
            ++this.events[this.state];
            ++this.bonusCount;
            // Column 10 requests particle type 3 at point 4; column 7 settles the balance and
            // counts the completion toward pendingTally.
            if(DataTable.getValue(534, this.state, 10) > 0) {
               this.queueParticle(4, 3);
            }

            if(DataTable.getValue(534, this.state, 7) != 0) {
               --this.balance;
               ++this.pendingTally;
            }

            // States 10 and 11 end in state 12 at the current position instead of returning to
            // idle.
            if(this.state == 10 || this.state == 11) {
               Config.collectItems(this);
               this.resetState();
               this.trackPos = this.carX;
               this.handleCommand(12, true);
               return;
            }

            // Otherwise the kart returns to idle and the newest queued command starts.
            this.resetState();
            this.popCommand();
         }
      }
   }

   /**
    * turnMeterMark chases turnMeter by 32 per frame, or 64 with effect 2. Once it catches up,
    * every 512 reached counts a half turn: meter 1536 gives 3, which is one full turn to events 13
    * and one half to events 8, and an odd count mirrors the kart on the next update.
    */
   private void updateProgress() {
      if(this.turnMeter > this.turnMeterMark) {
         this.turnMeterMark += 32;
         if(this.effectTimers[2] > 0) {
            this.turnMeterMark += 32;
         }
      } else if(this.turnMeter > 0 && this.turnMeterMark >= this.turnMeter) {
         int turns = this.turnMeterMark >> 9;
         int fullTurns = turns >> 1;
         int halfTurn = turns & 1;
         this.mirrorPending = halfTurn != 0;
         this.resetPending = true;
         this.events[13] += fullTurns;
         this.events[8] += halfTurn;
         if(turns > 0) {
            ++this.bonusCount;
         }
      }

   }

   // Pulls the body points halfway (horizontally) towards the animation frame's pose, rotated to the kart's axis.
   private void placeSegment(int anim, int frame) {
      if(anim >= 0) {
         int[] buffer = this.bodyBuffer;
         // The axis is flipped by direction, so poses face the way the kart drives.
         int axisX = this.dirX * this.direction;
         int axisY = this.dirY * this.direction;
         int originX = this.centerX;
         int originY = this.centerY;
         short[] frames = DataTable.getShorts(anim);
         // frames[0] is the offset of the pose data, and frames[frame + 1] picks the frame. Each
         // frame is bodyCoordCount shorts, x then y for each entry of bodyIndices in order.
         int src = frames[0] + 1 + frames[frame + 1] * bodyCoordCount;
         int dst = 0;
         int end = src + bodyCoordCount;

         while(src < end) {
            // Pose x flips with direction and pose y is negated; rotating with >>9 instead of >>10
            // doubles the offsets.
            int localX = frames[src++] * this.direction;
            int localY = -frames[src++];
            buffer[dst++] = (localX * axisX - localY * axisY >> 9) + originX;
            buffer[dst++] = (localX * axisY + localY * axisX >> 9) + originY;
         }

         int k = 0;
         int[][] pts = this.points;

         for(int index : bodyIndices) {
            int[] pt = pts[index];
            int px = pt[0];
            int py = pt[1];
            int moveX = buffer[k++] - px >> 1;
            int moveY = buffer[k++] - py;
            pt[0] = px + moveX;
            pt[1] = py + moveY;
         }

      }
   }

   /**
    * A table 533 row holds two (frame, point, impulse) triples. On a matching frame the impulse,
    * shifted by 10, is added to that point's vertical force for the next integrate.
    */
   private final void applyEvents(int frame) {
      int eventRow;
      if((eventRow = DataTable.getValue(534, this.state, 4)) >= 0) {
         if(frame == DataTable.getValue(533, eventRow, 0)) {
            int pointIndex = DataTable.getValue(533, eventRow, 1);
            int impulse = DataTable.getValue(533, eventRow, 2);
            int[] point = this.points[pointIndex];
            point[5] += impulse << 10;
         }

         if(frame == DataTable.getValue(533, eventRow, 3)) {
            int pointIndex = DataTable.getValue(533, eventRow, 4);
            int impulse = DataTable.getValue(533, eventRow, 5);
            int[] point = this.points[pointIndex];
            point[5] += impulse << 10;
         }
      }

   }

   private final void queueParticle(int idx, int value) {
      this.particleTypes[idx] = (byte)value;
   }

   private final void tryQueueParticle(int idx, int value, boolean keepQueued) {
      // When bit 0 of Config.frameCount is set, no particle is queued. With keepQueued true, a
      // type already queued at that point is kept rather than replaced.
      if((Config.frameCount & 1) == 0) {
         if(!keepQueued) {
            this.queueParticle(idx, value);
         } else if(this.particleTypes[idx] == 0) {
            this.queueParticle(idx, value);
         }
      }

   }

   // Turns the kart around: straightens it, mirrors it horizontally, then restores the current and previous rotation.
   private final void mirror() {
      // Direction flips first; the loops below only reposition points.
      this.direction *= -1;
      int[][] pts = this.points;
      // The first loop rotates every point by minus the heading about the axis midpoint, leaving
      // the axis level.
      int cx = pts[0][0] + pts[1][0] >> 1;
      int cy = pts[0][1] + pts[1][1] >> 1;
      int sin = -this.dirY;
      int cos = this.dirX;

      for(int idx = 0; idx < 10; ++idx) {
         int[] pt = pts[idx];
         int dx = pt[0] - cx;
         int dy = pt[1] - cy;
         pt[0] = (dx * cos - dy * sin >> 10) + cx;
         pt[1] = (dx * sin + dy * cos >> 10) + cy;
         dx = pt[2] - cx;
         dy = pt[3] - cy;
         pt[2] = (dx * cos - dy * sin >> 10) + cx;
         pt[3] = (dx * sin + dy * cos >> 10) + cy;
      }

      int[] p0 = pts[0];
      int[] p1 = pts[1];
      int mid = p0[0] + p1[0] >> 1;

      // Reflects current x about the axis midpoint.
      for(int idx = 0; idx < 10; ++idx) {
         int[] pt = pts[idx];
         pt[0] = mid + (mid - pt[0]);
      }

      // The last loop recenters on the axis midpoint and rotates by the current heading onto carX,
      // carY, and by the previous heading onto prevCarX, prevCarY for the previous positions, so
      // the kart keeps last frame's motion.
      int[] a0 = pts[0];
      int[] a1 = pts[1];
      int offsetX = -(a0[0] + a1[0]) >> 1;
      int offsetY = -(a0[1] + a1[1]) >> 1;
      int curSin = this.dirY;
      int curCos = this.dirX;
      int prevSin = this.prevDirY;
      int prevCos = this.prevDirX;
      int x = this.carX;
      int y = this.carY;
      int prevX = this.prevCarX;
      int prevY = this.prevCarY;

      for(int idx = 0; idx < 10; ++idx) {
         int[] pt = pts[idx];
         int rx = pt[0] + offsetX;
         int ry = pt[1] + offsetY;
         int curX = rx * curCos - ry * curSin >> 10;
         int curY = rx * curSin + ry * curCos >> 10;
         int oldX = rx * prevCos - ry * prevSin >> 10;
         int oldY = rx * prevSin + ry * prevCos >> 10;
         pt[0] = curX + x;
         pt[1] = curY + y;
         pt[2] = oldX + prevX;
         pt[3] = oldY + prevY;
      }

   }

   public final int getPointX(int index) {
      return this.points[index][0];
   }

   public final int getPointY(int index) {
      return this.points[index][1];
   }

   /**
    * Column 3 of table 534 names the animation, and its first entry is the frame count.
    */
   private static int getAnimFrames(int state) {
      int anim = DataTable.getValue(534, state, 3);
      return DataTable.getEntry(anim, 0);
   }

   /**
    * keepSession false also clears sessionCounts.
    */
   private void clearEvents(boolean keepSession) {
      this.hasSideState = false;
      this.bonusCount = 0;
      this.frontOnlyFrames = 0;
      this.rearOnlyFrames = 0;

      for(int idx = 0; idx < 18; ++idx) {
         if(!keepSession) {
            this.sessionCounts[idx] = 0;
         }

         this.events[idx] = 0;
      }

   }

   /**
    * Takes the starting quadrant on the first airborne frame and keeps it until landing.
    */
   private void startTurnCount() {
      if(!this.hasSideState) {
         this.sideScore = 0;
         this.lastSide = this.computeSide();
         this.hasSideState = true;
      }

   }

   // Counts quarter turns of the wheel axis while airborne, signed by the driving direction.
   private void trackSide() {
      if(this.hasSideState) {
         int side = this.computeSide();
         if(this.lastSide != side) {
            // Adjacent quadrants count a signed step. The 3-to-0 wrap, or a skipped quadrant,
            // counts one step the other way, so 2, 3, 0 adds two steps of +direction.
            if(Math.abs(side - this.lastSide) == 1) {
               this.sideScore += (side - this.lastSide) * this.direction;
            } else if(side > this.lastSide) {
               this.sideScore -= this.direction;
            } else {
               this.sideScore += this.direction;
            }

            this.lastSide = side;
         }
      }

   }

   /**
    * Ends tracking and converts quarter steps to whole turns, first adding one to the magnitude
    * and then dividing by 4: 3 gives 1, 2 gives 0, -7 gives -2.
    */
   private int takeSideScore() {
      if(this.hasSideState) {
         this.hasSideState = false;
         if(this.sideScore > 0) {
            ++this.sideScore;
         }

         if(this.sideScore < 0) {
            --this.sideScore;
         }

         return this.sideScore / 4;
      } else {
         return 0;
      }
   }

   /**
    * Quadrant of the vector from point 2 to point 3: dy ≤ 0 gives 1 if dx < 0, else 0; dy > 0
    * gives 2 if dx < 0, else 3. Stepping 0, 1, 2, 3 circles one way.
    */
   private final int computeSide() {
      int[] p2 = this.points[2];
      int[] p3 = this.points[3];
      int dx = p3[0] - p2[0];
      int dy;
      if((dy = p3[1] - p2[1]) <= 0) {
         return dx < 0?1:0;
      } else {
         return dx < 0?2:3;
      }
   }

   static {
      bodyCoordCount = bodyIndices.length * 2;
      // Indexed by effect number as {column 0, duration in frames}; only effect 4 has -1 in column
      // 0.
      effectTable = new short[][]{new short[]{94, 150}, {92, 10}, {93, 50}, {95, 80}, {-1, 15}};
   }
}
