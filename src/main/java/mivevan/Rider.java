/*
 * Queues a force or an impulse for one physics body and applies it on the next update, before the
 * base driver's own update. Each command method only stores a velocity pair scaled by unit and
 * sets a pending flag; update consumes the flags. Several commands before one update overwrite
 * each other, so the last call's vector is used.
 */
package mivevan;

public final class Rider extends unnamed.BodyDriver {
    private int velocityX = 0;
    private int velocityY = 0;
    private int unit = 20 * 4096;
    private unnamed.Body body;
    private double pi = Math.PI;
    private boolean pendingMove;
    private boolean pendingPush;

    public Rider(unnamed.Body body, TrackView trackView) {
        super(body, 0, 0, 0);
        this.body = body;
        this.pendingMove = false;
        this.pendingPush = false;
        setActive(false);
    }

    public final void moveBack(int degrees, int force) {
        pendingMove = true;
        double angle = 180 * pi / 180.0;
        // cos(pi) * 4 truncates to -4 and sin(pi) * 4 to 0, giving a purely horizontal vector of
        // -4 * unit.
        velocityX = (int) (Math.cos(angle) * 4) * unit;
        velocityY = (int) (Math.sin(angle) * 4) * unit;
    }

    public final void liftFront(int force) {
        pendingMove = true;
        double angle = 90 * pi / 180.0;
        velocityX = 0;
        // sin(pi / 2) is 1, so the vector is 2 * unit upward, as negative y.
        velocityY = -((int) (Math.sin(angle) * unit * 2));
    }
    public final void dropDown(int force) {
    	pendingMove = true;
        double angle = 270 * pi / 180.0;
        velocityX = 0;
        // sin of 270 degrees is -1, so velocityY becomes force * unit downward; force 4 gives 4 *
        // unit.
        velocityY = -((int) (Math.sin(angle) * unit * force));
    }

    public final void pushAtAngle(int angle, int force) {
        pendingPush = true;
        double radian = angle * pi / 180.0;
        // The cast truncates before multiplying by unit, so each component is a whole multiple of
        // unit: at 45 degrees, 12 * 0.707 truncates to 8.
        velocityX = (int) (Math.cos(radian) * 12.0) * unit;
        velocityY = -((int) (Math.sin(radian) * 12.0)) * unit;
    }

    public final void update(long elapsedTime) {
        if (pendingPush) {
            unnamed.Vec2 vector = new unnamed.Vec2(velocityX, velocityY);
            body.applyImpulse(vector);
            pendingPush = false;
        }
        if (pendingMove) {
            unnamed.Vec2 vector = new unnamed.Vec2(velocityX, velocityY);
            body.applyForce(vector, 4096);
            // Clearing the vector stops an update with no new command from reapplying the last
            // force.
            velocityX = 0;
            velocityY = 0;
            pendingMove = false;
        }
        super.update(elapsedTime);
    }
}
