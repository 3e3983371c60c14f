/*
 * Computes collision contacts between two bodies, or between a body and one segment of a BodyPair,
 * using separating-axis tests in integer arithmetic whose products are shifted right by 12 bits.
 * The entry points first look up any cached Contact and return null if it is locked. They then
 * dispatch by vertex count: more than one vertex is treated as a polygon, otherwise as a circle
 * with the polygon's radius. The polygon and segment solvers, and findEdge, project vertices onto
 * candidate axes and widen each projected interval by the projected vertexVelocities, so bodies
 * that will close within their motion also count. They keep the winning axis in bestAxis and
 * bestDepth, clip the nearest features and fill a pooled or cached Contact. All working state
 * lives in static fields, so hullA and hullB must be set before any separation call, vectors
 * returned by clipEdge and findEdge are overwritten by the next call, and no two calls may run at
 * once or nest.
 */
package unnamed;

public final class ContactSolver {
    /**
     * Scratch vectors reused by every solver; their contents only mean something between the steps
     * of one call.
     */
    private static Vec2 axisA = new Vec2();
    private static Vec2 axisB = new Vec2();
    private static Vec2 axisC = new Vec2();
    private static Vec2 scratchD = new Vec2();
    private static Vec2 edgeScratch = new Vec2();
    private static Vec2 edgeNormal = new Vec2();
    /**
     * Axis of least separation found by the current solve; several steps negate it in place, so
     * its sign depends on how far the solve has progressed.
     */
    private static Vec2 bestAxis = new Vec2();
    /**
     * Copy of bestAxis passed to obtainContact as the contact normal, and the axis measureDepth
     * casts along for points on the first body.
     */
    private static Vec2 contactAxis = new Vec2();
    private static Vec2 tmpPoint = new Vec2();
    private static Vec2 relVelocity = new Vec2();
    /**
     * True when the chosen axis is a face normal of the first shape; set only by solvePolygons and
     * read by measureDepth.
     */
    private static boolean axisOfA = false;
    /**
     * Separation along bestAxis as returned by separation or separationOffset: positive for
     * overlap, negative when the shapes meet only through their projected motion;
     * Integer.MIN_VALUE marks that no axis has been chosen yet.
     */
    private static int bestDepth = 0;
    /**
     * Nearest one or two vertices of each shape along the axis, filled by clipSegment with
     * references into the vertex arrays, not copies.
     */
    private static Vec2[] featureA = new Vec2[2];
    private static Vec2[] featureB = new Vec2[2];
    /**
     * Per-feature offsets from clipSegment: entry 0 is always 0, and entry 1 is how much farther
     * along the axis the second vertex lies.
     */
    private static int[] depthA = new int[2];
    private static int[] depthB = new int[2];
    /**
     * Two-entry array holding a segment's endpoints, so edge code can pass them to the same
     * helpers as a polygon's vertex array.
     */
    private static Vec2[] edgePoints = new Vec2[2];
    /**
     * Two vectors used as the motion array for a segment or a lone point, indexed the same way as
     * vertexVelocities.
     */
    private static Vec2[] endsA;
    /**
     * Motion arrays read by separation and separationOffset for the first and second point sets;
     * they index in step with the vertex arrays, so each solver that calls those helpers sets both
     * first.
     */
    private static Vec2[] hullA;
    private static Vec2[] hullB;

    static {
        (endsA = new Vec2[2])[0] = new Vec2();
        endsA[1] = new Vec2();
    }

    /**
     * Returns null when a locked contact already exists for the pair; otherwise returns the
     * solver's result, which is null when there is no collision. A polygon always goes first into
     * solvePolygonCircle, so a circle-versus-polygon pair is solved with the bodies swapped and
     * the polygon becomes the contact's first body.
     */
    public static Contact solve(final Body a, final Body b) {
        Contact contact;
        if ((contact = a.findContact(b)) != null && contact.locked) {
            return null;
        }
        if (a.shape.vertices.length > 1) {
            if (b.shape.vertices.length > 1) {
                return solvePolygons(a, 0, b, 0, contact);
            }
            return solvePolygonCircle(a, 0, b, 0, contact);
        }
        else if (b.shape.vertices.length > 1) {
            return solvePolygonCircle(b, 0, a, 0, contact);
        }
        return solveCircles(a, 0, b, 0, contact);
    }

    /**
     * Same dispatch as solve, but for one child of each body. For a CompoundShape, the child
     * polygon's vertex count decides polygon versus circle, and the child indices are passed on so
     * the solvers read that child's vertex and normal ranges.
     */
    public static Contact solveAt(final Body a, final int childA, final Body b, final int childB) {
        Contact cached;
        if ((cached = a.findChildContact(childA, b, childB)) != null && cached.locked) {
            return null;
        }
        final boolean isMultiA = (a.shape instanceof CompoundShape) ?
                ((CompoundShape) a.shape).children[childA].vertices.length > 1 : a.shape.vertices.length > 1;
        final boolean isMultiB = (b.shape instanceof CompoundShape) ?
                ((CompoundShape) b.shape).children[childB].vertices.length > 1 : b.shape.vertices.length > 1;
        if (isMultiA) {
            if (isMultiB) {
                return solvePolygons(a, childA, b, childB, cached);
            }
            return solvePolygonCircle(a, childA, b, childB, cached);
        }
        else if (isMultiB) {
            return solvePolygonCircle(b, childB, a, childA, cached);
        }
        return solveCircles(a, childA, b, childB, cached);
    }

    // tests the body against the given segment of the pair
    protected static Contact solvePair(final Body body, final BodyPair pair, int segment) {
        // A locked cached event stops the test. The body is always the first shape, the pair's
        // body supplies the segment, and pair.dirs[segment] is passed as the side flag. Any result
        // that differs from the cached event, including null, is handed to pair.addEvent.
        Contact cached;
        if ((cached = pair.findEvent(body, 0, segment)) != null && cached.locked) {
            return null;
        }
        Contact contact;
        if (body.shape.vertices.length > 1) {
            contact = solvePolygonEdge(body, 0, pair.getBody(), segment, pair.starts[segment],
                    pair.ends[segment], pair.dirs[segment], cached);
        }
        else {
            contact = solveCircleEdge(body, 0, pair.getBody(), segment, pair.starts[segment],
                    pair.ends[segment], pair.dirs[segment], cached);
        }
        if (contact != cached) {
            pair.addEvent(contact);
        }
        if (contact == null && cached != null) {
            cached.locked = false;
        }
        return contact;
    }

    /**
     * Child-aware form of solvePair: childA selects the CompoundShape child whose vertex count
     * chooses the polygon or circle path, and it also keys the cached event.
     */
    protected static Contact solvePairAt(final Body body, final int childA, final BodyPair pair, int segment) {
        Contact cached;
        if ((cached = pair.findEvent(body, childA, segment)) != null && cached.locked) {
            return null;
        }
        final boolean isMulti = (body.shape instanceof CompoundShape) ?
                ((CompoundShape) body.shape).children[childA].vertices.length > 1 : body.shape.vertices.length > 1;
        Contact contact;
        if (isMulti) {
            contact = solvePolygonEdge(body, childA, pair.getBody(), segment, pair.starts[segment],
                    pair.ends[segment], pair.dirs[segment], cached);
        }
        else {
            contact = solveCircleEdge(body, childA, pair.getBody(), segment, pair.starts[segment],
                    pair.ends[segment], pair.dirs[segment], cached);
        }
        if (contact != cached) {
            pair.addEvent(contact);
        }
        if (contact == null && cached != null) {
            cached.locked = false;
        }
        return contact;
    }

    /**
     * Tests whether a point moving from (x, y) to (nextX, nextY) crosses the pair's segment. It
     * returns the segment normal scaled by the start point's signed offset from the segment line,
     * or null. The result is the shared edgeNormal vector, so the next call overwrites it.
     */
    protected static Vec2 clipEdge(final BodyPair pair, final int segment, final int x, final int y, final int nextX,
            final int nextY) {
        edgePoints[0] = pair.starts[segment];
        edgePoints[1] = pair.ends[segment];
        edgeNormal.set(edgePoints[1]);
        edgeNormal.subtract(edgePoints[0]);
        edgeNormal.normalize();
        edgeNormal.perpendicular();
        axisB.setCoords(x, y);
        axisC.setCoords(nextX, nextY);
        bestDepth = Integer.MIN_VALUE;
        // The normal is perpendicular to the segment, so cross products with it measure position
        // along the segment's direction. portHi and portLo must have strictly opposite signs,
        // meaning the start point lies strictly between the endpoints along the segment: 5 and -3
        // pass, while 5 and 0 return null.
        final long baseDot = (long) edgeNormal.x * edgePoints[0].y - (long) edgeNormal.y * edgePoints[0].x >> 12;
        final long hiEdge = (long) edgeNormal.x * edgePoints[1].y - (long) edgeNormal.y * edgePoints[1].x >> 12;
        final long testDot = (long) edgeNormal.x * axisB.y - (long) edgeNormal.y * axisB.x >> 12;
        final long portHi = baseDot - testDot;
        final long portLo = hiEdge - testDot;
        if ((portHi <= 0L || portLo >= 0L) && (portHi >= 0L || portLo <= 0L)) {
            return null;
        }
        // Dot products with the normal give signed distances from the segment's line. The two
        // points must lie on opposite sides, with the next point more than 32 past the line: sepAx
        // 10 with sepTest -40 passes, while sepAx 10 with sepTest -20 returns null.
        final long baseProj = (long) edgeNormal.x * edgePoints[0].x + (long) edgeNormal.y * edgePoints[0].y >> 12;
        final long axProj = (long) edgeNormal.x * axisB.x + (long) edgeNormal.y * axisB.y >> 12;
        final long testProj = (long) edgeNormal.x * axisC.x + (long) edgeNormal.y * axisC.y >> 12;
        final long sepAx = axProj - baseProj;
        final long sepTest = testProj - baseProj;
        if ((sepAx <= 0L || sepTest >= -32L) && (sepAx >= 0L || sepTest <= 32L)) {
            return null;
        }
        edgeNormal.scaleFixed(sepAx);
        return edgeNormal;
    }

    /**
     * Tests whether point (x, y) lies inside the body's shape and returns a push vector in the
     * shared bestAxis or edgeScratch, or null. The polygon path runs separationOffset on each face
     * normal with a zero-radius point. It rejects the point on the first negative result, which
     * includes the Integer.MIN_VALUE marker, and otherwise keeps the axis of least depth.
     */
    protected static Vec2 findEdge(final Body body, final int x, final int y) {
        if (body.shape.vertices.length > 1) {
            final Vec2[] ptsA = body.getVertices();
            final Vec2[] normA = body.getNormals();
            // The body's vertexVelocities widen its projections, while the point's motion is read
            // from endsA[0].
            hullA = body.vertexVelocities;
            hullB = endsA;
            axisB.setCoords(x, y);
            bestDepth = Integer.MIN_VALUE;
            for (int i = 0; i < normA.length; ++i) {
                final long sep = separationOffset(ptsA, 0, ptsA.length, axisB, 0, 0, normA[i]);
                if (sep < 0L) {
                    return null;
                }
                if (sep < bestDepth || bestDepth == Integer.MIN_VALUE) {
                    bestAxis.set(normA[i]);
                    bestDepth = (int) sep;
                }
            }
            axisC.set(body.toWorld(body.shape.centroid));
            axisA.setDifference(axisB, axisC);
            // Negate the axis when it points from the centroid toward the point, so the result
            // leads from the point into the shape; scaling by bestDepth makes its length follow
            // the penetration.
            if ((long) bestAxis.x * axisA.x + (long) bestAxis.y * axisA.y >> 12 > 0L) {
                bestAxis.multiply(-1);
            }
            bestAxis.scaleFixed(bestDepth);
            return bestAxis;
        }
        else {
            // single-vertex shapes are handled as circles
            edgeScratch.x = body.position.x;
            edgeScratch.y = body.position.y;
            edgeScratch.x -= x;
            edgeScratch.y -= y;
            // edgeScratch runs from (x, y) to the centre and is returned only when within the
            // radius; a point exactly at the centre gives length 0 and null, since it has no
            // direction.
            final int depth = edgeScratch.length();
            return (depth - body.shape.radius <= 0 && depth != 0) ? edgeScratch :
                    null;
        }
    }

    /**
     * Circle-versus-circle test: each shape is its polygon's radius around the body position, and
     * each circle's motion is the vertexVelocities entry at its child's vertex offset.
     */
    private static Contact solveCircles(final Body a, final int childA, final Body b,
            final int childB, Contact cached) {
        edgeScratch.x = a.position.x;
        edgeScratch.y = a.position.y;
        edgeScratch.subtract(b.position);
        Polygon polyA;
        int offA;
        if (a.shape instanceof CompoundShape) {
            polyA = ((CompoundShape) a.shape).children[childA];
            offA = ((CompoundShape) a.shape).offsets[childA];
        }
        else {
            polyA = a.shape;
            offA = 0;
        }
        Polygon polyB;
        int offB;
        if (b.shape instanceof CompoundShape) {
            polyB = ((CompoundShape) b.shape).children[childB];
            offB = ((CompoundShape) b.shape).offsets[childB];
        }
        else {
            polyB = b.shape;
            offB = 0;
        }
        // Project both circles' motion onto the centre line running from b to a; projB minus projA
        // is positive when the circles approach.
        final long projA = (long) a.vertexVelocities[offA].x * edgeScratch.x + (long) a.vertexVelocities[offA].y * edgeScratch.y >> 12;
        final long projB = (long) b.vertexVelocities[offB].x * edgeScratch.x + (long) b.vertexVelocities[offB].y * edgeScratch.y >> 12;
        final int length = edgeScratch.length();
        // Coincident centres give no normal and would divide by zero below.
        if (length == 0) {
            return null;
        }
        // distance is the closing amount rescaled by the centre distance and clamped at 0 for
        // separating circles. The circles collide when the gap, length minus both radii, is no
        // larger than distance. A gap of 40 with distance 50 gives a contact with -40 passed to
        // setPoint, the same gap with distance 0 returns null, and an overlap always passes.
        final long distance = Math.max((-projA + projB << 12) / length, 0L);
        final int depth;
        if ((depth = length - polyA.radius - polyB.radius) > distance) {
            return null;
        }
        // edgeScratch becomes the unit normal from b toward a, and the contact point sits on a's
        // surface, one radius from a's centre toward b.
        edgeScratch.normalizeBy(length);
        axisA.set(a.position);
        axisA.addScaled(edgeScratch, -polyA.radius);
        cached = obtainContact(cached, edgeScratch, a, childA, b, childB);
        cached.setPoint(axisA, -depth, true);
        return cached;
    }

    /**
     * Polygon a against circle b. Face normals of a's child are tried first. Then, if a vertex
     * lies closer to the circle centre than the sum of both bodies' bounding radii, the axis from
     * the centre to the nearest vertex is also tried.
     */
    private static Contact solvePolygonCircle(final Body a, final int childA, final Body b, final int childB,
            Contact cached) {
        final Vec2[] pointsA = a.getVertices();
        final Vec2[] normA = a.getNormals();
        hullA = a.vertexVelocities;
        hullB = b.vertexVelocities;
        Polygon polyA;
        int mStart;
        int mEnd;
        int nStart;
        int nEnd;
        if (a.shape instanceof CompoundShape) {
            polyA = ((CompoundShape) a.shape).children[childA];
            mStart = ((CompoundShape) a.shape).offsets[childA];
            mEnd = ((CompoundShape) a.shape).offsets[childA + 1];
            nStart = ((CompoundShape) a.shape).indexOffsets[childA];
            nEnd = ((CompoundShape) a.shape).indexOffsets[childA + 1];
        }
        else {
            polyA = a.shape;
            mStart = 0;
            mEnd = polyA.vertices.length;
            nStart = 0;
            nEnd = normA.length;
        }
        Polygon polyB;
        int startI;
        if (b.shape instanceof CompoundShape) {
            polyB = ((CompoundShape) b.shape).children[childB];
            startI = ((CompoundShape) b.shape).offsets[childB];
        }
        else {
            polyB = b.shape;
            startI = 0;
        }
        bestDepth = Integer.MIN_VALUE;
        for (int k = nStart; k < nEnd; ++k) {
            final long sep = separationOffset(pointsA, mStart, mEnd, b.position, polyB.radius, startI,
                    normA[k]);
            // Integer.MIN_VALUE from separationOffset means the shapes are apart on this axis even
            // with motion, so no contact is possible.
            if (sep == Integer.MIN_VALUE) {
                return null;
            }
            if (sep < bestDepth || bestDepth == Integer.MIN_VALUE) {
                bestAxis.set(normA[k]);
                bestDepth = (int) sep;
            }
        }
        // The threshold starts at the sum of both whole shapes' bounding radii and shrinks to each
        // closer vertex distance, leaving tmpPoint as the offset from the centre to the nearest
        // vertex.
        int k = b.shape.boundingRadius + a.shape.boundingRadius;
        boolean flipNorm = false;
        for (int m = mStart; m < mEnd; ++m) {
            edgeScratch.setDifference(pointsA[m], b.position);
            final int len;
            if ((len = edgeScratch.length()) < k) {
                k = len;
                tmpPoint.set(edgeScratch);
                flipNorm = true;
            }
        }
        if (flipNorm) {
            tmpPoint.normalize();
            final long flipSep = separationOffset(pointsA, mStart, mEnd, b.position, polyB.radius, startI,
                    tmpPoint);
            if (flipSep == Integer.MIN_VALUE) {
                return null;
            }
            // The vertex axis replaces the face axis unless it is deeper by 256 or more: with a
            // face depth of 100, a vertex depth of 300 wins and 356 does not.
            if (flipSep < bestDepth + 256 || bestDepth == Integer.MIN_VALUE) {
                bestAxis.set(tmpPoint);
                bestDepth = (int) flipSep;
            }
        }
        axisB.set(a.toWorld(polyA.centroid));
        axisC.set(b.toWorld(polyB.centroid));
        axisA.setDifference(axisC, axisB);
        // Negate the axis when it points from a's centroid toward b's, so bestAxis leads from b
        // toward a and clipSegment then picks a's vertices nearest b.
        if ((long) bestAxis.x * axisA.x + (long) bestAxis.y * axisA.y >> 12 > 0L) {
            bestAxis.multiply(-1);
        }
        contactAxis.x = bestAxis.x;
        contactAxis.y = bestAxis.y;
        cached = obtainContact(cached, contactAxis, a, childA, b, childB);
        // One clipped vertex means a corner of a touches the circle; two mean a face does, and
        // finishSingle then places the point on the circle.
        final int count = clipSegment(pointsA, mStart, mEnd, bestAxis, ContactSolver.featureA,
                ContactSolver.depthA);
        return finishSingle(cached, b, polyB, bestAxis, count);
    }

    /**
     * Polygon against polygon. All face normals of both children are tested, and the chosen axis
     * sets axisOfA, bestAxis and bestDepth for the clipping and depth steps that follow.
     */
    private static Contact solvePolygons(final Body a, final int childA, final Body b,
            final int childB, Contact cached) {
        final Vec2[] pointsA = a.getVertices();
        final Vec2[] pointsB = b.getVertices();
        final Vec2[] normA = a.getNormals();
        final Vec2[] normB = b.getNormals();
        hullA = a.vertexVelocities;
        hullB = b.vertexVelocities;
        Polygon polyA;
        int mStart;
        int mEnd;
        int nStart;
        int nEnd;
        if (a.shape instanceof CompoundShape) {
            polyA = ((CompoundShape) a.shape).children[childA];
            mStart = ((CompoundShape) a.shape).offsets[childA];
            mEnd = ((CompoundShape) a.shape).offsets[childA + 1];
            nStart = ((CompoundShape) a.shape).indexOffsets[childA];
            nEnd = ((CompoundShape) a.shape).indexOffsets[childA + 1];
        }
        else {
            polyA = a.shape;
            mStart = 0;
            mEnd = polyA.vertices.length;
            nStart = 0;
            nEnd = normA.length;
        }
        Polygon polyB;
        int startI;
        int endI;
        int startJ;
        int endJ;
        if (b.shape instanceof CompoundShape) {
            polyB = ((CompoundShape) b.shape).children[childB];
            startI = ((CompoundShape) b.shape).offsets[childB];
            endI = ((CompoundShape) b.shape).offsets[childB + 1];
            startJ = ((CompoundShape) b.shape).indexOffsets[childB];
            endJ = ((CompoundShape) b.shape).indexOffsets[childB + 1];
        }
        else {
            polyB = b.shape;
            startI = 0;
            endI = polyB.vertices.length;
            startJ = 0;
            endJ = normB.length;
        }
        bestDepth = Integer.MIN_VALUE;
        long preferScore = 0L;
        // relVelocity feeds the score: the absolute cross product of a normal with the relative
        // velocity, which grows with the share of motion running along that face.
        relVelocity.setDifference(a.velocity, b.velocity);
        for (int i = nStart; i < nEnd; ++i) {
            final long sep = separation(pointsA, mStart, mEnd, pointsB, startI, endI,
                    normA[i]);
            if (sep == Integer.MIN_VALUE) {
                return null;
            }
            // An axis with separation below 320 is kept whenever its score is at least the best
            // score so far, whatever its depth. An axis at 320 or more is kept only when it is
            // shallower than the current best, which never holds once a shallow axis is chosen.
            // Example: depths 900, then 100 with score 500, then 50 with score 200 end at depth
            // 100, because the third loses on score.
            if (sep < bestDepth || bestDepth == Integer.MIN_VALUE) {
                if (sep < 320L) {
                    final long pref = Math.abs((long) normA[i].x * relVelocity.y
                            - (long) normA[i].y * relVelocity.x >> 12);
                    if (pref >= preferScore) {
                        bestAxis.set(normA[i]);
                        bestDepth = (int) sep;
                        axisOfA = true;
                        preferScore = pref;
                    }
                }
                else {
                    bestAxis.set(normA[i]);
                    bestDepth = (int) sep;
                    axisOfA = true;
                }
            }
            else if (sep < 320L) {
                final long pref = Math.abs((long) normA[i].x * relVelocity.y
                        - (long) normA[i].y * relVelocity.x >> 12);
                if (pref >= preferScore) {
                    bestAxis.set(normA[i]);
                    bestDepth = (int) sep;
                    axisOfA = true;
                    preferScore = pref;
                }
            }
        }
        // B's normals use the same rule and carry over the A loop's best depth and score, so A and
        // B axes compete directly; axisOfA records which shape owns the winner.
        for (int i = startJ; i < endJ; ++i) {
            final long sep = separation(pointsA, mStart, mEnd, pointsB, startI, endI,
                    normB[i]);
            if (sep == Integer.MIN_VALUE) {
                return null;
            }
            if (sep < bestDepth) {
                if (sep < 320L) {
                    final long pref = Math.abs((long) normB[i].x * relVelocity.y
                            - (long) normB[i].y * relVelocity.x >> 12);
                    if (pref >= preferScore) {
                        bestAxis.set(normB[i]);
                        bestDepth = (int) sep;
                        axisOfA = false;
                        preferScore = pref;
                    }
                }
                else {
                    bestAxis.set(normB[i]);
                    bestDepth = (int) sep;
                    axisOfA = false;
                }
            }
            else if (sep < 320L) {
                final long pref = Math.abs((long) normB[i].x * relVelocity.y
                        - (long) normB[i].y * relVelocity.x >> 12);
                if (pref >= preferScore) {
                    bestAxis.set(normB[i]);
                    bestDepth = (int) sep;
                    axisOfA = false;
                    preferScore = pref;
                }
            }
        }
        axisB.set(a.toWorld(polyA.centroid));
        axisC.set(b.toWorld(polyB.centroid));
        axisA.setDifference(axisC, axisB);
        // Orient the axis to lead from b toward a. Clipping a along it yields a's vertices nearest
        // b, and after the negation, clipping b yields b's vertices nearest a.
        if ((long) bestAxis.x * axisA.x + (long) bestAxis.y * axisA.y >> 12 > 0L) {
            bestAxis.multiply(-1);
        }
        final int countA = clipSegment(pointsA, mStart, mEnd, bestAxis, ContactSolver.featureA,
                ContactSolver.depthA);
        bestAxis.multiply(-1);
        final int countB = clipSegment(pointsB, startI, endI, bestAxis,
                ContactSolver.featureB, ContactSolver.depthB);
        // Two single vertices give a vertex-to-vertex contact built as a fresh Contact, bypassing
        // obtainContact and the cached event.
        if (countA == 1 && countB == 1) {
            return new Contact(featureA[0], featureB[0], a, b);
        }
        // The contact normal is the negated bestAxis, leading from b toward a, while bestAxis
        // itself stays pointed at b for finishContact.
        contactAxis.x = bestAxis.x;
        contactAxis.y = bestAxis.y;
        contactAxis.multiply(-1);
        cached = obtainContact(cached, contactAxis, a, childA, b, childB);
        return finishContact(cached, bestAxis, countA, countB, pointsA, mStart, mEnd, pointsB, startI, endI);
    }

    /**
     * Circle body against a segment of edgeBody. The segment acts as the first shape with endsA as
     * its motion, and the circle's motion is the vertexVelocities entry at its child offset. The
     * contact has edgeBody first and the segment index as its child index.
     */
    private static Contact solveCircleEdge(final Body body, final int childA, final Body edgeBody,
            int segment, final Vec2 edgeStart, final Vec2 edgeEnd, final short edgeFlags,
            Contact cached) {
        edgePoints[0] = edgeStart;
        edgePoints[1] = edgeEnd;
        edgeNormal.set(edgeEnd);
        edgeNormal.subtract(edgeStart);
        edgeNormal.normalize();
        edgeNormal.perpendicular();
        hullA = ContactSolver.endsA;
        hullB = body.vertexVelocities;
        // With flag 0, the normal is negated when the centre is not left of the segment as
        // isLeftOf judges it; flag 1 always negates it; other flags keep the raw perpendicular.
        if ((edgeFlags == 0 && !body.position.isLeftOf(edgeStart, edgeEnd)) || edgeFlags == 1) {
            edgeNormal.multiply(-1);
        }
        Polygon polyA;
        int edgeOff;
        if (body.shape instanceof CompoundShape) {
            polyA = ((CompoundShape) body.shape).children[childA];
            edgeOff = ((CompoundShape) body.shape).offsets[childA];
        }
        else {
            polyA = body.shape;
            edgeOff = 0;
        }
        bestDepth = Integer.MIN_VALUE;
        // Only the start point is passed, because both endpoints project to the same value on the
        // segment's own normal, up to rounding.
        final long sepNeg = separationOffset(edgePoints, 0, 1, body.position, polyA.radius, edgeOff,
                edgeNormal);
        if (sepNeg == Integer.MIN_VALUE) {
            return null;
        }
        bestAxis.set(edgeNormal);
        bestDepth = (int) sepNeg;
        // The endpoint test starts from the normal's length plus the circle's bounding radius and
        // keeps the endpoint nearest the centre. That endpoint's axis competes with the face axis
        // under the same 256 margin as in solvePolygonCircle.
        int distSq = edgeNormal.length() + polyA.boundingRadius;
        boolean snapEnd = false;
        for (int j = 0; j < edgePoints.length; ++j) {
            edgeScratch.setDifference(edgePoints[j], body.position);
            final int n;
            if ((n = edgeScratch.length()) < distSq) {
                distSq = n;
                tmpPoint.set(edgeScratch);
                snapEnd = true;
            }
        }
        if (snapEnd) {
            tmpPoint.normalize();
            final long sepNegEnd = separationOffset(edgePoints, 0, 2, body.position, polyA.radius, edgeOff,
                    tmpPoint);
            if (sepNegEnd == Integer.MIN_VALUE) {
                return null;
            }
            if (sepNegEnd < bestDepth + 256 || bestDepth == Integer.MIN_VALUE) {
                bestAxis.set(tmpPoint);
                bestDepth = (int) sepNegEnd;
            }
        }
        contactAxis.x = bestAxis.x;
        contactAxis.y = bestAxis.y;
        cached = obtainContact(cached, contactAxis, edgeBody, segment, body, childA);
        // Clipping the endpoints along the axis gives one endpoint for a corner contact placed on
        // the segment, or both for a face contact, which finishSingle turns into a point on the
        // circle.
        final int count = clipSegment(edgePoints, 0, 2, bestAxis, ContactSolver.featureA,
                ContactSolver.depthA);
        return finishSingle(cached, body, polyA, bestAxis, count);
    }

    /**
     * Polygon a against a segment of body b, solved like two polygons, with the segment's
     * endpoints as b's outline and endsA as their motion.
     */
    private static Contact solvePolygonEdge(final Body a, final int childA, final Body b,
            final int childB, final Vec2 v1, final Vec2 v2, final short side,
            Contact cached) {
        final Vec2[] pointsA = a.getVertices();
        edgePoints[0] = v1;
        edgePoints[1] = v2;
        final Vec2[] normA = a.getNormals();
        edgeNormal.set(v2);
        edgeNormal.subtract(v1);
        edgeNormal.normalize();
        edgeNormal.perpendicular();
        hullA = a.vertexVelocities;
        hullB = ContactSolver.endsA;
        // Here side 2 forces the negation, and side 0 negates when a's position is not left of the
        // segment.
        if ((side == 0 && !a.position.isLeftOf(v1, v2)) || side == 2) {
            edgeNormal.multiply(-1);
        }
        Polygon polyA;
        int mStart;
        int mEnd;
        int nStart;
        int nEnd;
        if (a.shape instanceof CompoundShape) {
            polyA = ((CompoundShape) a.shape).children[childA];
            mStart = ((CompoundShape) a.shape).offsets[childA];
            mEnd = ((CompoundShape) a.shape).offsets[childA + 1];
            nStart = ((CompoundShape) a.shape).indexOffsets[childA];
            nEnd = ((CompoundShape) a.shape).indexOffsets[childA + 1];
        }
        else {
            polyA = a.shape;
            mStart = 0;
            mEnd = polyA.vertices.length;
            nStart = 0;
            nEnd = normA.length;
        }
        bestDepth = Integer.MIN_VALUE;
        for (int i = nStart; i < nEnd; ++i) {
            // a's face normals are tested against both endpoints. The segment normal is then tried
            // with one endpoint, since both project alike on it, and it wins only when strictly
            // shallower.
            final long sep = separation(pointsA, mStart, mEnd, edgePoints, 0, 2, normA[i]);
            if (sep == Integer.MIN_VALUE) {
                return null;
            }
            if (sep < bestDepth || bestDepth == Integer.MIN_VALUE) {
                bestAxis.set(normA[i]);
                bestDepth = (int) sep;
            }
        }
        final long sep = separation(pointsA, mStart, mEnd, edgePoints, 0, 1, edgeNormal);
        if (sep == Integer.MIN_VALUE) {
            return null;
        }
        if (sep < bestDepth) {
            bestAxis.set(edgeNormal);
            bestDepth = (int) sep;
        }
        // Side 0 orients the axis so it does not point from a's centroid toward the segment's
        // midpoint. Sides 1 and 2 make it point the same way as edgeNormal, with a zero dot
        // product also causing a flip. Any other side leaves the axis as chosen.
        switch (side) {
            case 0: {
                axisB.set(v1);
                axisB.x += v2.x;
                axisB.y += v2.y;
                axisB.divide(2);
                axisC.set(a.toWorld(polyA.centroid));
                axisA.setDifference(axisB, axisC);
                if ((long) bestAxis.x * axisA.x + (long) bestAxis.y * axisA.y >> 12 > 0L) {
                    bestAxis.multiply(-1);
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                if ((long) bestAxis.x * edgeNormal.x + (long) bestAxis.y * edgeNormal.y >> 12 <= 0L) {
                    bestAxis.multiply(-1);
                    break;
                }
                break;
            }
        }
        // From here the steps match solvePolygons, with the two endpoints serving as b's vertices.
        final int countA = clipSegment(pointsA, mStart, mEnd, bestAxis, ContactSolver.featureA,
                ContactSolver.depthA);
        bestAxis.multiply(-1);
        final int countB = clipSegment(edgePoints, 0, 2, bestAxis, ContactSolver.featureB,
                ContactSolver.depthB);
        if (countA == 1 && countB == 1) {
            return new Contact(featureA[0], featureB[0], a, b);
        }
        contactAxis.x = bestAxis.x;
        contactAxis.y = bestAxis.y;
        contactAxis.multiply(-1);
        cached = obtainContact(cached, contactAxis, a, childA, b, childB);
        return finishContact(cached, bestAxis, countA, countB, pointsA, mStart, mEnd, edgePoints, 0, 2);
    }

    /**
     * Places one or two contact points from the clipped features. A lone vertex against a face
     * becomes one point with the axis depth. For two faces, the points are the ends of the overlap
     * of both features along the face tangent. The boolean tells setPoint whether the point came
     * from the first body's features.
     */
    private static Contact finishContact(Contact contact, final Vec2 normal, final int countA,
            final int countB, final Vec2[] pointsA, final int mStart, final int mEnd,
            final Vec2[] pointsB, final int startI, final int endI) {
        if (countA == 1 && countB == 2) {
            contact.setPoint(ContactSolver.featureA[0], bestDepth, true);
        }
        else if (countA == 2 && countB == 1) {
            contact.setPoint(ContactSolver.featureB[0], bestDepth, false);
        }
        else {
            // Only two-against-two remains to be clipped; any other pair of counts yields null.
            if (countA != 2 || countB != 2) {
                return null;
            }
            int aIdx = 0;
            int bIdx = 0;
            long minA;
            // The cross product with the normal gives each vertex's position along the face
            // tangent; aIdx and bIdx mark each feature's lower vertex, so 1 - aIdx and 1 - bIdx
            // mark the upper.
            long maxA = minA = (long) ContactSolver.featureA[0].x * normal.y - (long) ContactSolver.featureA[0].y * normal.x >> 12;
            final long crossA1 = (long) ContactSolver.featureA[1].x * normal.y - (long) ContactSolver.featureA[1].y * normal.x >> 12;
            if (minA > crossA1) {
                minA = crossA1;
                aIdx = 1;
            }
            else if (minA < crossA1) {
                maxA = crossA1;
            }
            long minB;
            long maxB = minB = (long) ContactSolver.featureB[0].x * normal.y - (long) ContactSolver.featureB[0].y
                    * normal.x >> 12;
            final long crossB1 = (long) ContactSolver.featureB[1].x * normal.y - (long) ContactSolver.featureB[1].y
                    * normal.x >> 12;
            if (minB > crossB1) {
                minB = crossB1;
                bIdx = 1;
            }
            else if (maxB < crossB1) {
                maxB = crossB1;
            }
            // Each end of the overlap comes from the feature that reaches less far in that
            // direction. With A spanning 0 to 50 and B spanning 20 to 80, A's upper vertex at 50
            // and B's lower vertex at 20 are used. Each depth is measured against the other
            // outline, minus that vertex's clipSegment offset.
            if (maxA < maxB) {
                final int sep = measureDepth(ContactSolver.featureA[1 - aIdx], true, pointsB, startI,
                        endI);
                contact.setPoint(ContactSolver.featureA[1 - aIdx], sep - depthA[1 - aIdx],
                        true);
            }
            else {
                final int sep = measureDepth(ContactSolver.featureB[1 - bIdx], false, pointsA, mStart,
                        mEnd);
                contact.setPoint(ContactSolver.featureB[1 - bIdx], sep - depthB[1 - bIdx],
                        false);
            }
            if (minA < minB) {
                final int depth = measureDepth(ContactSolver.featureB[bIdx], false, pointsA, mStart, mEnd);
                contact.setSecondPoint(ContactSolver.featureB[bIdx], depth - depthB[bIdx], false);
            }
            else {
                final int depth = measureDepth(ContactSolver.featureA[aIdx], true, pointsB, startI, endI);
                contact.setSecondPoint(ContactSolver.featureA[aIdx], depth - depthA[aIdx], true);
            }
        }
        return contact;
    }

    // casts the point along the separating axis and measures how deep it lies inside the outline
    private static final int measureDepth(final Vec2 p, final boolean onA, final Vec2[] pointsB,
            final int startI, final int endI) {
        // A point on the body that owns the axis is cast through the other outline; otherwise
        // bestDepth is returned unchanged.
        if (ContactSolver.axisOfA == onA) {
            ContactSolver.axisB.set(p);
            final Vec2 sepAxis = onA ? ContactSolver.contactAxis : ContactSolver.bestAxis;
            // A point on the first body is cast along contactAxis, any other along bestAxis. The
            // segment's far end is p moved along that axis by bestDepth times 1000, so a negative
            // bestDepth casts backward.
            axisB.addScaled(sepAxis, ContactSolver.bestDepth * 1000);
            int distSq = -1;
            int depth = 0;
            int j = endI - 1;
            // j trails i and starts at the last index, so every edge of the outline is tested
            // once, including the closing one; the nearest hit, read back from axisC, wins.
            for (int i = startI; i < endI; j = i++) {
                if (Vec2.intersectSegments(pointsB[i], pointsB[j], p, axisB, axisC)) {
                    scratchD.set(p);
                    scratchD.subtract(axisC);
                    final int dist = scratchD.length();
                    if (distSq == -1 || distSq > dist) {
                        distSq = dist;
                        depth = dist;
                        // A hit behind p along the axis gives a negative depth, and no hit at all
                        // gives 0.
                        if ((long) sepAxis.x * scratchD.x + (long) sepAxis.y * scratchD.y >> 12 > 0L) {
                            depth = -depth;
                        }
                    }
                }
            }
            return (distSq == -1) ? 0 : depth;
        }
        return ContactSolver.bestDepth;
    }

    /**
     * Finishes the circle cases. One clipped vertex of the first shape becomes the contact point
     * with bestDepth on that shape. Two mean a face touches the circle. Any other count returns
     * null.
     */
    private static Contact finishSingle(Contact contact, final Body b, final Polygon polyB,
            final Vec2 normal, final int count) {
        if (count == 1) {
            contact.setPoint(ContactSolver.featureA[0], ContactSolver.bestDepth, true);
            return contact;
        }
        else if (count == 2) {
            // This negates the shared bestAxis in place. The point then lies one radius from the
            // circle centre along the original bestAxis, which solvePolygonCircle has turned to
            // face the polygon.
            normal.multiply(-1);
            ContactSolver.axisA.set(b.position);
            ContactSolver.axisA.addScaled(normal, -polyB.radius);
            contact.setPoint(ContactSolver.axisA, ContactSolver.bestDepth, false);
            return contact;
        }
        return null;
    }

    /**
     * Signed separation of two point sets along normal, with each set's interval widened by its
     * motion from hullA and hullB. Returns the overlap as a positive value, a negative gap that
     * the motion can close, or Integer.MIN_VALUE when the sets are apart even with motion.
     */
    private static long separation(final Vec2[] pointsA, final int mStart, final int mEnd,
            final Vec2[] pointsB, final int startI, final int endI, final Vec2 normal) {
        long minA;
        long maxMinA = minA = 0L;
        long maxA;
        long minMaxA = maxA = (long) pointsA[mStart].x * normal.x + (long) pointsA[mStart].y * normal.y >> 12;
        // Track the lowest and highest projections. The motion of the vertex that sets the low end
        // is kept only when negative, and at the high end only when positive, so an interval grows
        // only in the direction its vertices move.
        for (int i = mStart; i < mEnd; ++i) {
            final long proj = (long) pointsA[i].x * normal.x + (long) pointsA[i].y * normal.y >> 12;
            final long hull = (long) ContactSolver.hullA[i].x * normal.x + (long) ContactSolver.hullA[i].y * normal.y >> 12;
            if (proj <= minMaxA) {
                minMaxA = proj;
                if (hull < 0L) {
                    minA = hull;
                }
            }
            else if (proj >= maxA) {
                maxA = proj;
                if (hull > 0L) {
                    maxMinA = hull;
                }
            }
        }
        long maxMinB = 0L;
        long minB = 0L;
        long maxB;
        long minMaxB = maxB = (long) pointsB[startI].x * normal.x
                + (long) pointsB[startI].y * normal.y >> 12;
        for (int j = startI; j < endI; ++j) {
            final long proj2 = (long) pointsB[j].x * normal.x + (long) pointsB[j].y * normal.y >> 12;
            final long hull2 = (long) ContactSolver.hullB[j].x * normal.x + (long) ContactSolver.hullB[j].y * normal.y >> 12;
            if (proj2 <= minMaxB) {
                minMaxB = proj2;
                if (hull2 < 0L) {
                    maxMinB = hull2;
                }
            }
            else if (proj2 >= maxB) {
                maxB = proj2;
                if (hull2 > 0L) {
                    minB = hull2;
                }
            }
        }
        // aA and aB allow for the two possible gaps, each the larger of the two movements that
        // close it, as a value of 0 or below. Example: A spans 100 to 200, B spans 250 to 300, and
        // A's top vertex moves +80; offBA is 50, aB is -80, and 50 is not above 80, so -50 is
        // returned. With no motion, the same case returns Integer.MIN_VALUE, and B at 150 to 300
        // returns the overlap 50.
        final long aA = Math.min(minA, -minB);
        final long aB = Math.min(maxMinB, -maxMinA);
        final long offAB = minMaxA - maxB;
        final long offBA = minMaxB - maxA;
        if (offAB > -aA || offBA > -aB) {
            return Integer.MIN_VALUE;
        }
        return (offAB > offBA) ? (-offAB) : (-offBA);
    }

    /**
     * Same test as separation, with the second set replaced by a disc: its interval is the
     * centre's projection plus or minus radius. Its motion is the single hullB entry at nIdx,
     * which widens the low end when negative and the high end otherwise.
     */
    private static long separationOffset(final Vec2[] pointsA, final int mStart, final int mEnd,
            final Vec2 center, final int radius, final int nIdx, final Vec2 normal) {
        long minA;
        long maxMinA = minA = 0L;
        long maxA;
        long minMaxA = maxA = (long) pointsA[mStart].x * normal.x + (long) pointsA[mStart].y * normal.y >> 12;
        for (int i = mStart; i < mEnd; ++i) {
            final long proj = (long) pointsA[i].x * normal.x + (long) pointsA[i].y * normal.y >> 12;
            final long hull = (long) ContactSolver.hullA[i].x * normal.x + (long) ContactSolver.hullA[i].y * normal.y >> 12;
            if (proj <= minMaxA) {
                minMaxA = proj;
                if (hull < 0L) {
                    minA = hull;
                }
            }
            else if (proj >= maxA) {
                maxA = proj;
                if (hull > 0L) {
                    maxMinA = hull;
                }
            }
        }
        final long minB = ((long) center.x * normal.x + (long) center.y * normal.y >> 12) - radius;
        final long maxB = ((long) center.x * normal.x + (long) center.y * normal.y >> 12) + radius;
        long tangent = (long) ContactSolver.hullB[nIdx].x * normal.x + (long) ContactSolver.hullB[nIdx].y * normal.y >> 12;
        long maxMinB = 0L;
        long minMaxB = 0L;
        if (tangent < 0L) {
            maxMinB = tangent;
        }
        else {
            minMaxB = tangent;
        }
        // tangent is reused here as the allowance for the gap below the first set.
        tangent = Math.min(minA, -minMaxB);
        final long offB = Math.min(maxMinB, -maxMinA);
        final long offAB = minMaxA - maxB;
        final long offBA = minB - maxA;
        if (offAB > -tangent || offBA > -offB) {
            return Integer.MIN_VALUE;
        }
        return (offAB > offBA) ? (-offAB) : (-offBA);
    }

    /**
     * Finds the two points of points[start, end) with the lowest projections on axis. Returns 2
     * when the second lies within max(16384, bestDepth) of the lowest, else 1, and needs at least
     * two points since it reads points[start + 1]. Example: projections 10, 50 and 30000 give out
     * holding the 10 and 50 points, depths {0, 40}, and 2.
     */
    private static int clipSegment(final Vec2[] points, final int start, final int end,
            final Vec2 axis, final Vec2[] out, final int[] depths) {
        long minM = (long) points[start].x * axis.x + (long) points[start].y * axis.y >> 12;
        long maxM = (long) points[start + 1].x * axis.x + (long) points[start + 1].y * axis.y >> 12;
        int sIdx = start;
        int eIdx = start + 1;
        if (maxM < minM) {
            final long tmp = maxM;
            maxM = minM;
            minM = tmp;
            sIdx = eIdx;
            eIdx = start;
        }
        for (int i = start + 2; i < end; ++i) {
            final long proj = (long) points[i].x * axis.x + (long) points[i].y * axis.y >> 12;
            // A new lowest pushes the old lowest into second place; otherwise a point below the
            // current second replaces it.
            if (proj < minM) {
                eIdx = sIdx;
                maxM = minM;
                sIdx = i;
                minM = proj;
            }
            else if (proj < maxM) {
                eIdx = i;
                maxM = proj;
            }
        }
        depths[0] = 0;
        out[0] = points[sIdx];
        if (maxM < (int) minM + Math.max(16384, ContactSolver.bestDepth)) {
            depths[1] = (int) (maxM - minM);
            out[1] = points[eIdx];
            return 2;
        }
        return 1;
    }

    /**
     * Reuses the cached contact after clearing its points. Without one, it pops the last entry of
     * ContactPool.sharedContacts and clears that slot so the pool keeps no second reference, or
     * allocates a new Contact when the pool is empty. Either way the contact is initialised with
     * this normal and both bodies and child indices.
     */
    private static Contact obtainContact(Contact cached, final Vec2 normal, final Body a,
            final int childA, final Body b, final int childB) {
        if (cached == null) {
            if (ContactPool.instanceCount > 0) {
                cached = ContactPool.sharedContacts[--ContactPool.instanceCount];
                ContactPool.sharedContacts[ContactPool.instanceCount] = null;
                cached.reset();
                cached.init(normal, a, childA, b, childB);
            }
            else {
                cached = new Contact(normal, a, childA, b, childB);
            }
        }
        else {
            cached.clearPoints();
            cached.init(normal, a, childA, b, childB);
        }
        return cached;
    }
}
