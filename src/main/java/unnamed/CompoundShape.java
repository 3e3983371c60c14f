/*
 * Combines already loaded shapes into one shape whose vertex array is the children's vertices laid
 * end to end. The constructor records where each child's vertices start. buildIndex then
 * concatenates the children's index lists shifted by those starts, and computeTotals sums their
 * mass and moment; both read values that the children must already hold.
 */
package unnamed;

import java.util.Vector;

public final class CompoundShape extends Polygon {
  protected Polygon[] children;
  protected int[] offsets;
  protected int[] indexOffsets;

  private CompoundShape(Vector parts) {
    this.children = new Polygon[parts.size()];
    // Both offset arrays carry one extra slot holding the total, so child i spans entries i to
    // i+1.
    this.offsets = new int[parts.size() + 1];
    this.indexOffsets = new int[parts.size() + 1];
    int off = 0;
    int ecount = 0;
    for (int i = 0; i < parts.size(); i++) {
      this.children[i] = (Polygon) parts.elementAt(i);
      this.offsets[i] = off;
      off += this.children[i].vertices.length;
      ecount += this.children[i].edgeCount;
    }
    this.offsets[parts.size()] = off;
    this.vertices = new Vec2[off];
    int k = 0;
    for (int i = 0; i < parts.size(); i++) {
      for (int j = 0; j < this.children[i].vertices.length; j++) {
        this.vertices[k++] = this.children[i].vertices[j];
      }
    }
    computeBounds();
    setEdgeCount(ecount);
  }

  public final int childCount() {
    return this.children.length;
  }

  final void buildIndex() {
    int cnt = 0;
    for (int i = 0; i < this.children.length; i++) {
      cnt += this.children[i].indexCount;
    }
    this.indexCount = cnt;
    this.indices = new int[cnt];
    int k = 0;
    for (int i = 0; i < this.children.length; i++) {
      // indexOffsets counts index pairs. For example, child index lists 0,1,1,2 and 0,1, with
      // child 0 holding four vertices, give indices 0,1,1,2,4,5 and indexOffsets 0,2,3.
      this.indexOffsets[i] = k / 2;
      for (int j = 0; j < this.children[i].indexCount; j++) {
        this.indices[k++] = this.offsets[i] + this.children[i].indices[j];
      }
    }
    this.indexOffsets[this.children.length] = k / 2;
  }

  final void computeTotals() {
    this.momentSum = 0;
    this.massSum = 0;
    for (int i = 0; i < this.children.length; i++) {
      this.momentSum += this.children[i].momentSum;
      this.massSum += this.children[i].massSum;
    }
    // A zero total mass maps to Integer.MAX_VALUE instead of dividing by zero; otherwise a massSum
    // of 4096, for example, gives an invMass of 16777216.
    if (this.massSum == 0) {
      this.invMass = Integer.MAX_VALUE;
    } else {
      this.invMass = 68719476736L / this.massSum;
    }
  }

  public static CompoundShape read(Reader reader, Provider provider, Vector loaded) {
    int count = reader.readInt();
    Vector parts = new Vector();
    for (int i = 0; i < count; i++) {
      // Each part is a position in the list of shapes loaded so far, so a compound can only use
      // shapes read before it.
      parts.addElement(loaded.elementAt(reader.readInt()));
    }
    CompoundShape result = new CompoundShape(parts);
    reader.skip();
    return result;
  }
}
