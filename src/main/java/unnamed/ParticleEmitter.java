package unnamed;

/**
 * Pooled particle system. Emission parameters come from data table 320,
 * 12 values per particle type.
 */
public final class ParticleEmitter {
    
    // Particle Data Pools
    private Vector3[] positions;
    private Vector3[] prevPositions;
    private byte[]    types;
    private int[]     speeds;
    private int[]     lives;
    private int[]     drags;

    // Internal Helpers
    private Vector3 temp = new Vector3();
    private int nextIndex;

    // State
    public int activeCount;

    // Configuration Metadata
    public int[] config;

    // ========================================================================
    // LIFECYCLE
    // ========================================================================

    public ParticleEmitter() {
        // Initialize Pool arrays
        positions     = new Vector3[64];
        prevPositions = new Vector3[64];
        
        for (int i = 0; i < 64; i++) {
            positions[i]     = new Vector3();
            prevPositions[i] = new Vector3();
        }

        speeds = new int[64];
        lives  = new int[64];
        types  = new byte[64];
        drags  = new int[64];

        // Load Configuration from DataTable (ID 320)
        config = DataTable.getInts(320);

        reset();
    }

    public final void reset() {
        for (int i = 0; i < 64; i++) {
            lives[i] = -1;  // Mark as dead
        }
    }

    // ========================================================================
    // LOGIC
    // ========================================================================

    /**
     * Emits the particles of one configured type at a position.
     */
    public final void emit(int index, int x, int y, int z, int shiftX, int shiftY, int shiftZ) {
        // Each type owns 12 consecutive ints in config, so type 2 starts at 24; index must stay
        // below config.length / 12.
        int offset = index * 12; // 12 config values per entry
        int count = config[1 + offset];

        for (int k = 0; k < count; k++) {
            // Ring allocation: when more than 64 particles are alive, the oldest slot is
            // overwritten whether or not it is still live.
            int i = nextIndex++;
            if (nextIndex >= 64) nextIndex = 0;

            Vector3 pos  = positions[i];
            Vector3 prev = prevPositions[i];

            // Set Particle Attributes
            types[i]  = (byte) index;
            speeds[i] = config[3 + offset];
            lives[i]  = config[4 + offset];

            // Randomize movement factor and spread speed
            int dragMin = config[8 + offset];
            int dragMax = config[9 + offset];
            drags[i] = GameRenderer.randomRange(dragMin, dragMax);
            
            int spreadSpeed = GameRenderer.randomRange(config[10 + offset], config[11 + offset]);
            int moveX = shiftX;
            int moveZ = shiftZ;

            // Apply Multi-Particle Circular Shift
            if (count > 1) {
                // Spreads count particles evenly over a 1024-unit circle, e.g. count 4 gives
                // angles 0, 256, 512, 768.
                int step = 1024 / count;
                int angle = step * k;
                
                int sx = GameRenderer.sinFixed(angle);
                int cz = GameRenderer.cosFixed(angle);
                
                // Each particle adds its own offset to the shared shift.
                moveX += (cz * spreadSpeed) >> 10;
                moveZ += (sx * spreadSpeed) >> 10;
            }

            // Set position and previous position (shift gives initial motion)
            pos.set(x, y, z);
            // Motion is stored implicitly as pos minus prev; step() recovers it from this
            // difference.
            prev.set(x - moveX, y - shiftY, z - moveZ);
        }
    }

    /**
     * Updates particle physics and life cycle.
     */
    public final void step() {
        activeCount = 0;
        int[] liveArr = lives;

        for (int i = 0; i < 64; i++) {
            // Zero and -1 both count as dead, so a particle lives for config[4] - 1 frames after
            // emission.
            if (liveArr[i] > 0) {
                liveArr[i]--;

                Vector3 pos  = positions[i];
                Vector3 prev = prevPositions[i];

                // Simulation logic: Move in direction of travel
                temp.setDifference(pos, prev);  // Calculate movement vector
                // Velocity is pos - prev scaled by drags[i], so the per-particle factor acts as
                // drag or boost each frame.
                temp.scale(drags[i]);           // Scale movement by the per-particle factor
                temp.y += speeds[i];            // Apply Y-velocity (Gravity/Lift)

                // Update positions for next frame
                prev.set(pos);                 // Save current as prev
                pos.add(temp);                  // Apply calculated movement to current

                activeCount++;
            }
        }
    }

    /**
     * Renders active particles.
     */
    public final void render(Solver gfx) {
        int[] liveArr = lives;

        for (int i = 0; i < 64; i++) {
            if (liveArr[i] > 0) {
                int offset = 12 * types[i];
                int textureId = config[0 + offset];

                int sizeStart = config[2 + offset];
                int maxLifeIdx = 4 + offset;
                int sizeEnd   = config[5 + offset];
                int sizeMult  = config[6 + offset];
                int opacity   = config[7 + offset];

                // Linear scaling based on particle age
                int currentSize = (sizeMult >= 0) ? 
                    Math.min(sizeStart, sizeEnd + sizeMult * (config[maxLifeIdx] - liveArr[i])) : 
                    Math.max(sizeEnd, sizeStart + sizeMult * (config[maxLifeIdx] - liveArr[i]));

                // Opacity fade-out
                int color = 255;
                if (opacity != 0) {
                    // Fades with remaining life: life 10 and opacity 25 give 250, so opacity times
                    // max life should not exceed 255.
                    color = liveArr[i] * opacity;
                }

                Vector3 pos = positions[i];
                gfx.drawSprite(textureId, pos.x, pos.y, pos.z, currentSize, color, true);
            }
        }
    }

}
