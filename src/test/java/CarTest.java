/*
 * Each test sets public fields of a fresh level-0 car and then calls one method. The tests cover
 * throttle and its clamps, energy use and recharge, waypoint wrapping, heading steps, speed scale,
 * level-up stats, steering and movement, so every expected number follows from the car's rates.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CarTest {

    // A new car is level 0: top speed 49, brake rate 2, accelerate rate 3, turn rate 8, energy 400 of 500.
    private final Car car = new Car();

    @Test
    public void applyThrottleUsesRatesAndClamps() {
        car.speed = 20.0F;
        car.applyThrottle(1);
        assertEquals(23.0F, car.speed, 0.0F);
        car.applyThrottle(-1);
        assertEquals(21.0F, car.speed, 0.0F);
        car.speed = 48.0F;
        // 48 + 3 = 51 is clamped to the top speed of 49.
        car.applyThrottle(1);
        assertEquals(49.0F, car.speed, 0.0F);
        // Scale -2 is 0.8, so the ceiling drops to 49 × 0.8 = 39.2, and the next step pulls the
        // speed down to it.
        car.setSpeedScale(-2);
        car.applyThrottle(1);
        assertEquals(49.0F * 0.8F, car.speed, 0.001F);
        car.speed = 13.0F;
        // Braking from 13 is expected to give 12, not the 11 that a brake rate of 2 would reach.
        car.applyThrottle(-1);
        assertEquals(12.0F, car.speed, 0.0F);
    }

    @Test
    public void lowEnergyCapsSpeedAndBoostMultipliesAfterTheClamps() {
        car.energy = 100;
        car.speed = 40.0F;
        // Energy at 100 of 500 lowers the ceiling: one accelerate step from 40 is expected to end
        // at 29, below the starting speed.
        car.applyThrottle(1);
        assertEquals(29.0F, car.speed, 0.0F);
        car.energy = car.maxEnergy;
        car.boosting = true;
        car.setBoostFactor(2);
        car.speed = 48.0F;
        car.applyThrottle(1);
        // 51 is above the 49 top speed, so the boost comes after the clamp; with factor 0, the
        // step from 40 stays at 40.
        assertEquals(51.0F, car.speed, 0.0F);
        car.setBoostFactor(0);
        car.speed = 40.0F;
        car.applyThrottle(1);
        assertEquals(40.0F, car.speed, 0.0F);
    }

    @Test
    public void energyIsConsumedToZeroAndRechargedToTheMaximum() {
        // A negative amount is drawn off and returns true; a positive one returns false and
        // changes nothing; drawing 300 from 250 stops at 0.
        assertTrue(car.consumeEnergy(-150));
        assertEquals(250, car.energy);
        assertFalse(car.consumeEnergy(10));
        assertEquals(250, car.energy);
        assertTrue(car.consumeEnergy(-300));
        assertEquals(0, car.energy);
        car.rechargeEnergy();
        assertEquals(100, car.energy);
        car.energy = 450;
        car.rechargeEnergy();
        assertEquals(500, car.energy);
    }

    @Test
    public void waypointsWrapAndCountProgressForward() {
        car.setTrackLength(3);
        car.currentWaypoint = 0;
        // With 3 waypoints, a step back from 0 wraps waypointIndex to 2 while currentWaypoint
        // stays 0; previousWaypoint is the index before it, 1.
        car.advanceWaypoint(-1);
        assertEquals(2, car.waypointIndex);
        assertEquals(0, car.currentWaypoint);
        assertEquals(1, car.previousWaypoint());
        car.advanceWaypoint(1);
        assertEquals(0, car.waypointIndex);
        assertEquals(2, car.previousWaypoint());
        car.advanceWaypoint(1);
        car.advanceWaypoint(1);
        car.advanceWaypoint(1);
        assertEquals(0, car.waypointIndex);
        // One step back and four forward leave currentWaypoint at 3, the net forward count.
        assertEquals(3, car.currentWaypoint);
    }

    @Test
    public void turnStepWrapsTheHeading() {
        car.heading = 355;
        // 355 plus the turn rate of 8 is 363, wrapped to 3; two steps back give -13, wrapped to
        // 347.
        car.turnStep(1);
        assertEquals(3, car.heading);
        car.turnStep(-1);
        car.turnStep(-1);
        assertEquals(347, car.heading);
        assertEquals(Math.sin(Math.toRadians(347)), car.forward[0], 1e-6);
        assertEquals(Math.cos(Math.toRadians(347)), car.forward[1], 1e-6);
    }

    @Test
    public void setSpeedScaleClampsToFourSteps() {
        car.setSpeedScale(9);
        assertEquals(1.4F, car.speedScale, 1e-6F);
        car.setSpeedScale(-9);
        assertEquals(0.6F, car.speedScale, 1e-6F);
    }

    @Test
    public void levelUpGivesEachPodItsStats() {
        car.level = 5;
        car.levelUp();
        assertEquals(63, car.topSpeed);
        assertEquals(3, car.brakeRate);
        assertEquals(5, car.accelRate);
        assertEquals(9, car.turnRate);
        assertEquals(3.5F, car.handling, 0.0F);
        assertEquals(600, car.maxEnergy);
        car.level = 8;
        car.levelUp();
        assertEquals(48, car.topSpeed);
        assertEquals(1, car.accelRate);
    }

    @Test
    public void steerTowardFacesTheTargetInTenDegreeSteps() {
        car.setPosition(5.0F, 5.0F, 0.0F);
        // From (5, 5), a target 10 units along +x and 0.5 along +y is about 3 degrees off that
        // axis and gives heading 270; a target straight along -y gives 0.
        car.steerToward(15.0F, 5.5F);
        assertEquals(270, car.heading);
        car.steerToward(5.0F, -20.0F);
        assertEquals(0, car.heading);
    }

    @Test
    public void updateMovesAgainstForwardAndUsesEnergy() {
        car.heading = 0;
        car.turnStep(0);
        car.update(1000L);
        car.speed = 10.0F;
        car.update(2000L);
        assertEquals(0.0F, car.position[0], 1e-4F);
        // After one second at speed 10, the car has moved 10 units along -y, opposite the forward
        // vector (0, 1), and used one unit of energy.
        assertEquals(-10.0F, car.position[1], 1e-4F);
        assertEquals(399, car.energy);
    }
}
