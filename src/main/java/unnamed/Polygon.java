/*
 * A convex shape in its body's own coordinates: three or more vertices make a polygon, two a
 * segment, and a single vertex with a radius a circle centred on that vertex. The vertices are
 * kept in the order that has a positive signed area, which on a screen whose y grows downwards
 * runs clockwise, so each edge's outward normal is its direction turned a quarter turn back.
 * Once the vertices are set, setEdgeCount builds the edge index (pairs of vertex indices, one
 * normal per edge) and the mass totals; CompoundShape overrides both to combine its children.
 * Masses are in 12 fraction bits, the moment in mass times square pixels, and invMass in 24
 * fraction bits.
 */
package unnamed;

public class Polygon {
  protected Vec2[] vertices;
  protected Vec2[] normals;
  protected Vec2 centroid = new Vec2();
  protected int radius;
  protected int boundingRadius;
  protected int edgeCount;
  protected int indexCount;
  protected int[] indices;
  protected int massSum;
  protected int momentSum;
  protected long invMass;
  private int type;
  private int mode;

  protected Polygon() {
  }

  public Polygon(Vec2[] vertices) {
    this(vertices, 0, 0, 0);
  }

  private Polygon(Vec2[] vertices, int radius, int mass, int type) {
    this.type = type;
    this.radius = radius;
    this.massSum = mass;
    this.vertices = vertices;
    if (signedArea() < 0L) {
      for (int i = 0, j = vertices.length - 1; i < j; i++, j--) {
        Vec2 t = vertices[i];
        vertices[i] = vertices[j];
        vertices[j] = t;
      }
    }
    computeBounds();
    setEdgeCount(vertices.length > 2 ? vertices.length : vertices.length == 2 ? 2 : 0);
  }

  /**
   * Reads the shape's type, its vertex count and vertices, its radius and its mass.
   */
  public static Polygon read(Reader reader, Provider provider) {
    int type = reader.readInt();
    Vec2[] points = new Vec2[reader.readCount()];
    for (int i = 0; i < points.length; i++) {
      points[i] = reader.readVector();
    }
    int radius = reader.readFixed();
    return new Polygon(points, radius, reader.readFixed(), type);
  }

  public final int getType() {
    return this.type;
  }

  public final void setMode(int mode) {
    this.mode = mode;
  }

  private long signedArea() {
    long sum = 0L;
    for (int i = 0; i < this.vertices.length; i++) {
      Vec2 a = this.vertices[i];
      Vec2 b = this.vertices[(i + 1) % this.vertices.length];
      sum += (long) a.x * b.y - (long) b.x * a.y;
    }
    return sum;
  }

  /**
   * The centroid is the mean of the vertices; the bounding radius reaches the farthest vertex
   * from the body's origin, plus the radius.
   */
  protected final void computeBounds() {
    long sx = 0L;
    long sy = 0L;
    int reach = 0;
    for (int i = 0; i < this.vertices.length; i++) {
      sx += this.vertices[i].x;
      sy += this.vertices[i].y;
      reach = Math.max(reach, this.vertices[i].length());
    }
    if (this.vertices.length > 0) {
      this.centroid.setCoords((int) (sx / this.vertices.length), (int) (sy / this.vertices.length));
    }
    this.boundingRadius = reach + this.radius;
  }

  protected final void setEdgeCount(int count) {
    this.edgeCount = count;
    buildIndex();
    this.normals = new Vec2[this.indexCount / 2];
    for (int k = 0; k < this.normals.length; k++) {
      Vec2 a = this.vertices[this.indices[2 * k]];
      Vec2 b = this.vertices[this.indices[2 * k + 1]];
      this.normals[k] = new Vec2(b.y - a.y, a.x - b.x);
      this.normals[k].normalize();
    }
    computeTotals();
  }

  /**
   * Edge k runs from vertex k to the next one; a segment has both directions as edges.
   */
  void buildIndex() {
    this.indexCount = this.edgeCount * 2;
    this.indices = new int[this.indexCount];
    for (int k = 0; k < this.edgeCount; k++) {
      this.indices[2 * k] = k % this.vertices.length;
      this.indices[2 * k + 1] = (k + 1) % this.vertices.length;
    }
  }

  /**
   * The moment about the body's origin: a disc around the single vertex of a circle, a rod for a
   * segment and a solid plate for a polygon. A zero mass gives an invMass of Integer.MAX_VALUE.
   */
  void computeTotals() {
    double square = 0.0;
    int n = this.vertices.length;
    if (n == 1) {
      double r = this.radius / 4096.0;
      square = r * r / 2.0 + dot(this.vertices[0], this.vertices[0]);
    } else if (n == 2) {
      square = (dot(this.vertices[0], this.vertices[0]) + dot(this.vertices[0], this.vertices[1]) + dot(this.vertices[1], this.vertices[1])) / 3.0;
    } else if (n > 2) {
      double top = 0.0;
      double bottom = 0.0;
      for (int i = 0; i < n; i++) {
        Vec2 a = this.vertices[i];
        Vec2 b = this.vertices[(i + 1) % n];
        double cross = (a.x / 4096.0) * (b.y / 4096.0) - (b.x / 4096.0) * (a.y / 4096.0);
        top += cross * (dot(a, a) + dot(a, b) + dot(b, b));
        bottom += cross;
      }
      square = bottom == 0.0 ? 0.0 : top / (6.0 * bottom);
    }
    this.momentSum = (int) Math.min(Integer.MAX_VALUE, this.massSum * square);
    if (this.massSum == 0) {
      this.invMass = Integer.MAX_VALUE;
    } else {
      this.invMass = 68719476736L / this.massSum;
    }
  }

  private static double dot(Vec2 a, Vec2 b) {
    return (a.x / 4096.0) * (b.x / 4096.0) + (a.y / 4096.0) * (b.y / 4096.0);
  }
}
