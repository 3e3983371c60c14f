/*
 * The shapes of a pool, in the order they were read. Bodies and event tests refer to shapes by
 * their place in this list.
 */
package unnamed;

import java.util.Vector;

public final class StateStore {
  private Vector shapes = new Vector();

  public final void addShapes(Vector list) {
    for (int n = 0; n < list.size(); n++) {
      addShape((Polygon) list.elementAt(n));
    }
  }

  /**
   * A shape already in the list is not added again.
   */
  public final void addShape(Polygon shape) {
    if (shape != null && !this.shapes.contains(shape)) {
      this.shapes.addElement(shape);
    }
  }

  public final Vector getShapes() {
    return this.shapes;
  }
}
