/*
 * The event tests of a pool. add gives each test its index, the order in which it was added, and
 * dispatch runs every test against the pool once per step.
 */
package unnamed;

import java.util.Vector;

public final class Matrix2 {
  private Vector tests = new Vector();

  public final void add(MatchTest test) {
    if (test != null) {
      test.index = this.tests.size();
      this.tests.addElement(test);
    }
  }

  public final Vector getAll() {
    return this.tests;
  }

  public final void dispatch(ContactPool pool, Listener listener) {
    for (int n = 0; n < this.tests.size(); n++) {
      ((MatchTest) this.tests.elementAt(n)).test(pool, listener);
    }
  }
}
