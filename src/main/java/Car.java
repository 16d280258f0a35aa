/*
 * Models one racing pod's motion, energy and per-level stats, and prepares M3G meshes for cheaper
 * rendering. Heading drives the forward vector through turnStep, turnBy and steerToward. update
 * then moves position opposite to forward by speed times the elapsed seconds since lastUpdateTime,
 * plus a velocity impulse that decays. Energy drains in update, and while it is below 40% of
 * maxEnergy it caps speed in both update and applyThrottle. Waypoint methods keep a wrapping index
 * over the count given to setTrackLength, and release nulls the vectors, after which no motion
 * method can run.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class Car
{

    public float speed = 0.0F;
    public boolean paused = false;
    public int heading = 0;             // 0-360 degrees
    /**
     * Extra displacement per second subtracted from position in update; it halves on every
     * unpaused tick, so an impulse set elsewhere fades out.
     */
    public float[] velocity = new float[3];
    public int podId = 0;
    public double nearestDistance = 1000.0;
    public boolean wrongWay = false;
    public int wayIndex = 0;
    /**
     * Indices 0 and 1 are the ground plane that steerToward and turnStep work in; index 2 is the
     * height that applyGravity lowers.
     */
    public float[] position = new float[3];
    /**
     * Unit direction built from heading as (sin, cos, z); the car travels along its negation, so
     * heading 0 moves it toward negative y.
     */
    public float[] forward = new float[3];
    public float[] up = new float[3];
    public boolean finished = false;
    public float hoverHeight = 3.0F;
    public int sideOffset = 0;
    private float boostFactor = 1.0F;   // speed multiplier applied while boosting
    public boolean boosting = false;
    public float checkpointDistance = 0.0F;
    public int level = 0;
    public int topSpeed = 60;           // higher = faster
    /**
     * Floor that applyThrottle clamps speed to, so braking alone never brings the car below it; a
     * boost factor of 0.95 can still push it lower.
     */
    public int minSpeed = 12;
    public int brakeRate = 4;
    public int accelRate = 2;
    public int turnRate = 6;
    /**
     * Multiplier on topSpeed in applyThrottle, set by setSpeedScale to a value from 0.6 to 1.4.
     */
    public float speedScale = 1.0F;
    public float handling = 1.0F;
    /**
     * Furthest waypoint reached in order; advanceWaypoint moves it forward only when the raw index
     * lands exactly one past it.
     */
    public int currentWaypoint = 0;
    public int lapsTotal = 1;
    public int fallCounter = 0;
    /**
     * Count used for wrapping in previousWaypoint and advanceWaypoint; it stays 0 until
     * setTrackLength is called.
     */
    private int waypointCount = 0;
    public int waypointIndex = 0;
    public int energyBase = 100;
    public int energyGain = 100;        // energy gained per level upgrade
    public int maxEnergy = 400;         // current max energy
    public int energy = 400;            // current energy
    /**
     * While this is 0, update does nothing; the constructor and resetTimer set it from the system
     * clock.
     */
    private long lastUpdateTime = 0L;   // timestamp of last physics update

    /**
     * Walks a scene graph depth-first. For every submesh whose appearance has no compositing mode,
     * it forces back-face culling, flat shading and replace blending on texture unit 0, and gives
     * the submesh an opaque white default colour with no vertex colours or material. Submeshes
     * that do have a compositing mode, and nodes that are neither Mesh nor Group, are left
     * unchanged. With perspectiveCorrect false, texture 0 also switches to nearest filtering.
     */
    public static void stripAppearance(Node node, boolean perspectiveCorrect)
    {
        if (node instanceof Mesh)
        {
            Mesh mesh = (Mesh) node;
            for (int i = 0; i < mesh.getSubmeshCount(); i++)
            {
                Appearance appearance = mesh.getAppearance(i);
                if (appearance.getCompositingMode() == null)
                {
                    appearance.getPolygonMode().setCulling(PolygonMode.CULL_BACK);
                    appearance.getPolygonMode().setPerspectiveCorrectionEnable(perspectiveCorrect);
                    appearance.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
                    if (!perspectiveCorrect)
                    {
                        appearance.getTexture(0).setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
                    }
                    appearance.getPolygonMode().setShading(PolygonMode.SHADE_FLAT);
                    appearance.getCompositingMode();
                    appearance.setCompositingMode(null);
                    mesh.getVertexBuffer().setColors(null);
                    mesh.getVertexBuffer().setDefaultColor(-1);
                    appearance.setMaterial(null);
                }
            }
        }
        else if (node instanceof Group)
        {
            Group group = (Group) node;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                // The recursion reaches meshes nested at any depth under the group.
                stripAppearance(group.getChild(i), perspectiveCorrect);
            }
        }
    }

    public Car()
    {
        lastUpdateTime = System.currentTimeMillis();
        // Starting at -1 means levelUp's increment lands on level 0.
        level = -1;
        // levelUp also adds energyGain to maxEnergy, so a new car has maxEnergy 500 while energy
        // stays at 400.
        levelUp();
        heading = -90;
        // turnStep(0) wraps -90 to 270 and sets forward to (-1, 0), so the car starts out moving
        // toward positive x.
        turnStep(0);
    }

    /**
     * Sets the top speed scale to (10 + value) / 10, with value clamped to -4..4.
     */
    public final void setSpeedScale(int value)
    {
        if (value > 4)
        {
            value = 4;
        }
        else if (value < -4)
        {
            value = -4;
        }
        // Example: value 3 gives 13 / 10 = 1.3; value -9 is clamped to -4 and gives 0.6.
        speedScale = 10 + value;
        speedScale /= 10.0F;
    }

    /**
     * Sets the heading from the car's position relative to the given point,
     * rounded to 10 degrees.
     */
    public final void steerToward(float x, float y)
    {
        float[] target = new float[2];
        target[0] = x;
        target[1] = y;
        for (byte axis = 0; axis < 2; axis++)
        {
            // Negating the offset gives a vector from the target back to the car. Because update
            // moves the car opposite to forward, a heading along this vector drives the car toward
            // the target.
            target[axis] = -(target[axis] - position[axis]);
        }
        // If the target equals the position, length is 0 and both components become NaN; no
        // comparison then passes, and heading falls to 0.
        double length = Math.sqrt(target[0] * target[0] + target[1] * target[1]);
        target[0] = (float) (target[0] / length);
        target[1] = (float) (target[1] / length);
        float[] candidateDir = new float[2];
        int bestHeading = 0;
        // Any candidate beats 1000, since two unit vectors are at most a squared distance of 4
        // apart.
        float bestDist = 1000.0F;
        // Checks the 36 headings 0, 10, ..., 350 and keeps the first one with the smallest squared
        // distance. Example: a car at (0, 0) with target (0, 10) gives (0, -1), which heading 180
        // matches; its forward (0, -1) moves the car toward +y.
        for (int angle = 0; angle < 360; angle += 10)
        {
            candidateDir[0] = (float) Math.sin(Math.toRadians(angle));
            candidateDir[1] = (float) Math.cos(Math.toRadians(angle));
            if ((candidateDir[0] - target[0]) * (candidateDir[0] - target[0])
                    + (candidateDir[1] - target[1]) * (candidateDir[1] - target[1]) < bestDist)
            {
                bestHeading = angle;
                bestDist = (candidateDir[0] - target[0]) * (candidateDir[0] - target[0])
                        + (candidateDir[1] - target[1]) * (candidateDir[1] - target[1]);
            }
        }
        heading = bestHeading;
        // Rebuilds forward from the new heading without turning any further.
        turnStep(0);
    }

    /**
     * Upgrades car stats for the next level.
     */
    public final void levelUp()
    {
        // Levels 0 to 8 each have their own row of stats; any other value, such as 9 after
        // repeated calls, takes the default row.
        level++;
        switch (level)
        {
            case 0:
                topSpeed = 51;
                brakeRate = 2;
                accelRate = 3;
                turnRate = 7;
                handling = 2.0F;
                break;
            case 1:
                topSpeed = 50;
                brakeRate = 1;
                accelRate = 4;
                turnRate = 6;
                handling = 1.5F;
                break;
            case 2:
                topSpeed = 53;
                brakeRate = 1;
                accelRate = 3;
                turnRate = 7;
                handling = 1.0F;
                break;
            case 3:
                topSpeed = 56;
                brakeRate = 2;
                accelRate = 4;
                turnRate = 8;
                handling = 2.0F;
                break;
            case 4:
                topSpeed = 55;
                brakeRate = 2;
                accelRate = 5;
                turnRate = 7;
                handling = 3.0F;
                break;
            case 5:
                topSpeed = 57;
                brakeRate = 1;
                accelRate = 4;
                turnRate = 7;
                handling = 2.0F;
                break;
            case 6:
                topSpeed = 65;
                brakeRate = 3;
                accelRate = 5;
                turnRate = 8;
                handling = 3.5F;
                break;
            case 7:
                topSpeed = 63;
                brakeRate = 2;
                accelRate = 6;
                turnRate = 7;
                handling = 3.0F;
                break;
            case 8:
                topSpeed = 65;
                brakeRate = 3;
                accelRate = 6;
                turnRate = 8;
                handling = 4.0F;
                break;
            default:
                topSpeed = 50;
                brakeRate = 1;
                accelRate = 1;
                turnRate = 7;
                handling = 2.0F;
                break;
        }
        // These adjustments apply after every row. Example: level 0 ends with topSpeed 49,
        // turnRate 8 and maxEnergy raised by 100; energy is not raised with it.
        turnRate++;
        maxEnergy += energyGain;
        topSpeed -= 2;
    }

    /**
     * Updates the car's "up" vector by blending toward the cross product of
     * the forward vector and a perpendicular direction.
     */
    public final void updateUp()
    {
        float[] fwd = new float[3];
        float[] rightHint = new float[3];
        float[] crossResult = new float[3];
        fwd[0] = forward[0];
        fwd[1] = forward[1];
        fwd[2] = forward[2];
        // This is a horizontal vector perpendicular to forward. Crossing forward with it gives
        // (f2*f0, f2*f1, -(f0*f0 + f1*f1)), which is (0, 0, -1) for a flat unit forward.
        rightHint[0] = forward[1];
        rightHint[1] = -forward[0];
        rightHint[2] = 0.0F;
        crossResult[0] = fwd[1] * rightHint[2] - fwd[2] * rightHint[1];
        crossResult[1] = fwd[2] * rightHint[0] - fwd[0] * rightHint[2];
        crossResult[2] = fwd[0] * rightHint[1] - fwd[1] * rightHint[0];
        for (byte axis = 0; axis < 3; axis++)
        {
            // Each call moves every component a tenth of the way toward the target, so up eases in
            // over many frames. Example: from (0, 0, 0) with a flat forward, one call gives (0, 0,
            // -0.1).
            up[axis] -= (up[axis] - crossResult[axis]) / 10.0F;
        }
    }

    /**
     * Returns the previous waypoint index with wrapping.
     * Returns waypointCount-1 when at index 0, and 0 when at waypointCount.
     */
    public final int previousWaypoint()
    {
        // Example: with 10 waypoints, index 0 yields 9 and index 5 yields 4; the second check
        // fires only when the index is waypointCount + 1.
        int prev = waypointIndex - 1;
        if (prev == -1)
        {
            prev = waypointCount - 1;
        }
        if (prev == waypointCount)
        {
            prev = 0;
        }
        return prev;
    }

    /**
     * Sets the total number of waypoints and initializes the current waypoint.
     */
    public final void setTrackLength(int wayCount)
    {
        waypointCount = wayCount;
        // Because currentWaypoint is set to the count, advanceWaypoint's progress check needs a
        // raw index of count + 1 before it moves currentWaypoint again.
        currentWaypoint = wayCount;
    }

    /**
     * Advances the waypoint index by the given step, wrapping around
     * if it goes below 0 or beyond the last waypoint.
     */
    public final void advanceWaypoint(int direction)
    {
        waypointIndex += direction;

        // The progress check uses the raw index before wrapping, so it can see values such as -1
        // or waypointCount.
        if (currentWaypoint + 1 == waypointIndex)
        {
            currentWaypoint = waypointIndex;
        }

        // Wrapping catches only the exact values -1 and waypointCount, so steps are expected to be
        // -1 or +1.
        if (waypointIndex == -1)
        {
            waypointIndex = waypointCount - 1;
        }

        if (waypointIndex == waypointCount)
        {
            waypointIndex = 0;
        }
    }

    /**
     * Adds a non-positive amount to the energy (never below 0) and returns true;
     * positive amounts are rejected with false.
     */
    public final boolean consumeEnergy(int amount)
    {
        if (amount > 0)
        {
            return false;
        }
        // Example: energy 30 with amount -50 gives -20, which is then clamped to 0.
        energy += amount;
        if (energy < 0)
        {
            energy = 0;
        }
        return true;
    }

    /**
     * Recharges energy by 20% of maximum.
     */
    public final void rechargeEnergy()
    {
        // The cast truncates. Example: with maxEnergy 500 this adds 100, and energy 450 becomes
        // 550 before the cap brings it back to 500.
        energy = (int) (energy + maxEnergy * 0.2);
        if (energy > maxEnergy)
        {
            energy = maxEnergy;
        }
    }

    /**
     * Applies engine throttle. Negative values = braking, positive = accelerating.
     * When energy is low, speed is capped proportionally.
     */
    public final void applyThrottle(int throttle)
    {
        if (throttle < 0)
        {
            // brakeRate scales negative throttle, so throttle -1 with brakeRate 2 takes 2 off
            // speed.
            speed += (float) (throttle * brakeRate);
        }
        else
        {
            speed += (float) (throttle * accelRate);
        }
        // Below 40% energy, speed is capped at topSpeed * (0.4 + ratio). Example: energy 100 of
        // 500 gives a ratio of 0.2; with topSpeed 49 the cap is 29.4, truncated to 29.
        if ((double) energy / (double) maxEnergy < 0.4
                && speed > (double) topSpeed * (0.4 + (double) energy / (double) maxEnergy))
        {
            speed = (int) ((double) topSpeed * (0.4 + (double) energy / (double) maxEnergy));
        }
        // The scaled limit can only lower speed further, and minSpeed acts as the floor after both
        // caps.
        if (speed > (float) topSpeed * speedScale)
        {
            speed = (float) topSpeed * speedScale;
        }
        else if (speed < (float) minSpeed)
        {
            speed = minSpeed;
        }
        if (boosting)
        {
            // Boost is applied after all the caps, so a factor of 1.05 can lift speed past
            // topSpeed * speedScale. The int cast drops the fraction, so 49 * 1.05 = 51.45 becomes
            // 51.
            speed = (int) (speed * boostFactor);
        }
    }

    /**
     * Turns the car by a step amount (-1 = left, +1 = right), multiplied by turn rate.
     */
    public final void turnStep(int direction)
    {
        // direction multiplies turnRate, so +1 at level 0 turns 8 degrees. Only one wrap is
        // applied, and a heading of 360 is kept as is, which gives the same forward as 0.
        heading += direction * turnRate;
        if (heading < 0)
        {
            heading += 360;
        }
        else if (heading > 360)
        {
            heading -= 360;
        }
        // forward[2] keeps its old value; the normalization in update then folds it into the
        // length.
        forward[0] = (float) Math.sin(Math.toRadians(heading));
        forward[1] = (float) Math.cos(Math.toRadians(heading));
    }

    /**
     * Turns the car by an exact angle.
     */
    public final void turnBy(int angleOffset)
    {
        // Only one wrap is applied, so an offset of more than 360 in either direction leaves
        // heading outside 0..360.
        heading += angleOffset;
        if (heading < 0)
        {
            heading += 360;
        }
        else if (heading > 360)
        {
            heading -= 360;
        }
        forward[0] = (float) Math.sin(Math.toRadians(heading));
        forward[1] = (float) Math.cos(Math.toRadians(heading));
    }

    /**
     * Resets the timer for the next physics tick.
     */
    public final void resetTimer()
    {
        // update measures elapsed time from this stamp; resetting it after a pause stops the car
        // from jumping by the whole gap on the next tick.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Sets the boost speed multiplier (0 = 0.95, 2 = 1.05, otherwise 1.0).
     */
    public final void setBoostFactor(int difficulty)
    {
        // Only applyThrottle reads boostFactor, and only while boosting is set.
        switch (difficulty)
        {
            default:
                boostFactor = 1.0F;
                break;
            case 0:
                boostFactor = 0.95F;
                break;
            case 2:
                boostFactor = 1.05F;
                break;
        }
    }

    /**
     * Main physics update: handles energy and moves the car.
     */
    public final void update(long currentTime)
    {
        if (lastUpdateTime == 0L)
        {
            return;
        }
        if (energy > 0 && speed != 0.0F)
        {
            // Energy drops one unit per call while the car is moving, so the drain follows the
            // call rate, not the elapsed time.
            energy--;
        }

        if (boosting)
        {
            // Boosting refills energy on every tick, so neither the drain nor the low-energy cap
            // has any effect while it lasts.
            energy = maxEnergy;
        }

        // This is the same cap as in applyThrottle; applying it here makes speed fall as energy
        // drains even without throttle input.
        if ((double) energy / (double) maxEnergy < 0.4
                && speed > (double) topSpeed * (0.4 + (double) energy / (double) maxEnergy))
        {
            speed = (int) ((double) topSpeed * (0.4 + (double) energy / (double) maxEnergy));
        }

        if (!paused)
        {
            normalizeForward();
            float[] previousVelocity = new float[]
            {
                velocity[0], velocity[1], velocity[2]
            };
            // The old velocity is copied before halving, so this tick uses the full impulse and
            // the next tick uses half of it.
            velocity[0] /= 2.0F;
            velocity[1] /= 2.0F;
            velocity[2] /= 2.0F;

            for (byte axis = 0; axis < 3; axis++)
            {
                // Elapsed time is converted to seconds. Example: 50 ms at speed 40 with forward
                // (0, 1, 0) and zero velocity moves the position 2 units toward negative y.
                position[axis] = position[axis] - previousVelocity[axis] * (float) (currentTime - lastUpdateTime) / 1000.0F
                        + forward[axis] * -speed * ((float) (currentTime - lastUpdateTime) / 1000.0F);
            }
        }

        // The stamp advances even while paused, so resuming does not add the paused time to the
        // next move.
        lastUpdateTime = currentTime;
    }

    // Normalizes the forward vector
    private void normalizeForward()
    {
        // A zero-length forward would turn every component into NaN.
        double length = Math.sqrt(forward[0] * forward[0] + forward[1] * forward[1] + forward[2] * forward[2]);
        forward[0] = (float) (forward[0] / length);
        forward[1] = (float) (forward[1] / length);
        forward[2] = (float) (forward[2] / length);
    }

    /**
     * Applies a gravity-like downward force to the position.
     */
    public final void applyGravity(float force)
    {
        // This measures time since lastUpdateTime, so it must run before update in a tick; after
        // update the interval is near zero. Example: force 1 over 100 ms lowers z by 0.981.
        position[2] += -force * 9.81F * (System.currentTimeMillis() - lastUpdateTime) / 1000.0F;
    }

    /**
     * Directly sets the car's 3D position.
     */
    public final void setPosition(float x, float y, float z)
    {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }

    public final void release()
    {
        // After release, every method that touches these arrays throws NullPointerException.
        velocity = null;
        position = null;
        forward = null;
        up = null;
    }
}
