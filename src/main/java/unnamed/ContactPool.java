/*
 * Holds the bodies, joints, sites, limit queries and contacts of a fixed-point physics world, and
 * advances them one step at a time. readFrom builds a pool from a Reader section by section, and
 * copyFrom clones another pool by remapping its bodies by id; both register objects through the
 * add methods. After every insertion or removal, updateActiveRange re-sorts bodies by minX.
 * detectContacts and solve rely on that order to sweep only the active range from firstActive up
 * to endActive. Each solve call first rebuilds the contacts, then runs velocity passes,
 * integration and position settling, and finally dispatches callbacks to the listener.
 */
package unnamed;

import java.util.Vector;

public class ContactPool {
	private Listener listener;

	/**
	 * Passed with scale to Body.applyGravity for every movable body that is affected by gravity,
	 * and to each limit query.
	 */
	private Vec2 gravity = new Vec2(0, 409600);
	private int extentX = 0;
	private int extentY = 0;

	/**
	 * Passed to every body through setScale, prepare, integrate and finishStep, so all bodies
	 * share one scale.
	 */
	private int scale = 204;
	/**
	 * Integer division fixed at construction: 16777216 / 204 gives 82241. Changing scale later
	 * does not update this value.
	 */
	private long inverseStep = 16777216 / scale;
	private int iterations = 10;
	private int settleIterations = 5;
	private boolean changed = false;

	protected StateStore stateStore = new StateStore();
	private Matrix2 callbacks = new Matrix2();

	/**
	 * Scratch list for the sweep in detectContacts: bodies whose x extent may still overlap later
	 * bodies. Entries are nulled when they fall behind, so the list has holes.
	 */
	private Body[] activeBodies = new Body[128];
	/**
	 * Bodies with maxX at or below cutoffLow, or with minX at or above cutoffHigh, are left
	 * outside the active range. The defaults include every body.
	 */
	private int cutoffLow = Integer.MIN_VALUE;
	private int cutoffHigh = Integer.MAX_VALUE;

	int bodyCount = 0;
	/**
	 * Kept sorted by minX, not by id. Entries from firstActive up to endActive are the ones
	 * stepped and collided.
	 */
	Body[] bodies = new Body[128];
	private int nextId = 0;
	/**
	 * Bounds of the active range, recomputed by updateActiveRange.
	 */
	private int firstActive = 0;
	private int endActive = bodyCount;

	/**
	 * Cleared and rebuilt by every detectContacts call, and applied to contacts and limit queries
	 * in solve.
	 */
	private BodyPair contactGraph = new BodyPair();

	int contactCount = 0;
	Contact[] contacts = new Contact[128];
	static int instanceCount = 0;
	static Contact[] sharedContacts = new Contact[32];

	int jointCount = 0;
	Bounds[] joints = new Bounds[32];
	private Vector limitQueries = new Vector();
	private Vector pendingEvents = new Vector();

	/**
	 * Sites and the attachment arrays below form parallel tables: entry n links attachedBodies[n]
	 * to sites[attachedSiteIndex[n]].
	 */
	Site[] sites = new Site[32];
	int siteCount = 0;

	Body[] attachedBodies = new Body[32];
	int[] attachedSiteIndex = new int[32];
	int[] attachedFlagsA = new int[32];
	int[] attachedFlagsB = new int[32];
	int attachmentCount = 0;

	/**
	 * Static, so every pool shares this loop counter while solve runs.
	 */
	static int solverPass = 0;

	/**
	 * Returns null unless the high byte of the version lies in 1 to 10 (masked value 256 to 2560).
	 * Section ids pick what is read next, and id -1 ends the loop. Shapes must be read before
	 * bodies, and bodies before joints and attachments, because later sections look earlier
	 * objects up by index.
	 */
	public static ContactPool readFrom(Reader reader) {
		int version = reader.getVersion();
		if ((version & 0xff00) >= 256 && (version & 0xff00) <= 2560) {
			ContactPool pool = new ContactPool();
			Vector shapes = new Vector();
			Vector bodyList = new Vector();
			int section = 0;

			// The loop begins at section 0, which matches no case. Versioned files therefore start
			// by reading a section id, and version-1 files start by stepping to section 1.
			while (section != -1) {
				Body body;
				int count;
				switch (section) {
				case 1:
					count = reader.readByte();

					for (int n = 0; n < count; ++n) {
						shapes.addElement(Polygon.read(reader, null));
					}

					if (version > 2048) {
						count = reader.readByte();

						for (int n = 0; n < count; ++n) {
							shapes.addElement(CompoundShape.read(reader, null, shapes));
						}
					}

					// The combined list holds polygons and then compound shapes. Compound shapes
					// may refer to shapes already in the list.
					pool.stateStore.addShapes(shapes);
					break;
				case 2:
					count = reader.readByte();

					for (int n = 0; n < count; ++n) {
						body = Body.read(reader, shapes, null);
						bodyList.addElement(body);
						// bodyList keeps file order for the index lookups in joints and
						// attachments. The pool's own array is re-sorted by minX.
						pool.addBody(body);
					}
					break;
				case 3:
					count = reader.readByte();

					for (int n = 0; n < count; ++n) {
						Provider provider = null;
						Bounds joint;
						// A type byte of 2 or any unknown value yields null, which addJoint
						// ignores. Nothing more is read for that entry.
						switch (reader.readByte()) {
						case 0:
							joint = DistanceJoint.read(reader, bodyList, provider);
							break;
						case 1:
							joint = RevoluteJoint.read(reader, bodyList, provider);
							break;
						case 2:
						default:
							joint = null;
							break;
						case 3:
							joint = PrismaticJoint.read(reader, bodyList, provider);
						}

						// addJoint skips null, so unknown joint types are dropped without error.
						pool.addJoint(joint);
					}
					break;
				case 4:
					int siteTotal = reader.readByte();

					for (int n = 0; n < siteTotal; ++n) {
						pool.addSite(Site.read(reader));
					}

					// The arrays only grow here and are never shrunk. attachmentCount counts every
					// entry read, even one whose indices fail the check below.
					int attachmentTotal = reader.readByte();
					if (attachmentTotal > pool.attachedBodies.length) {
						pool.attachedBodies = new Body[attachmentTotal];
						pool.attachedSiteIndex = new int[attachmentTotal];
						pool.attachedFlagsA = new int[attachmentTotal];
						pool.attachedFlagsB = new int[attachmentTotal];
					}

					pool.attachmentCount = attachmentTotal;

					for (int n = 0; n < pool.attachmentCount; ++n) {
						int siteIndex = reader.readByte();
						int bodyIndex = reader.readByte();
						// An entry is filled only when both indices fall within the bodies and
						// sites read so far. Otherwise its slot keeps whatever it held before.
						if (bodyIndex >= 0 && bodyIndex < bodyList.size() && siteIndex >= 0 && siteIndex < siteTotal && siteIndex < pool.siteCount) {
							pool.attachedSiteIndex[n] = siteIndex;
							pool.attachedBodies[n] = (Body) bodyList.elementAt(bodyIndex);
						}
					}
					break;
				case 5:
					count = reader.readByte();

					for (int n = 0; n < count; ++n) {
						pool.addCallback(MatchTest.read(reader, pool, null));
					}
					break;
				case 6:
					pool.contactGraph = BodyPair.read(reader);
					break;
				case 7:
					pool.gravity = reader.readVector();
					// Files newer than version 2304 store two extents. Older files store one value
					// v and use 4096 - v for both. For example, v = 4000 gives extents of 96, so
					// solve later damps with 4096 - 96 = 4000.
					if (reader.getVersion() > 2304) {
						pool.extentX = reader.readFixed();
						pool.extentY = reader.readFixed();
					} else {
						int extent = 4096 - reader.readFixed();
						pool.extentX = extent;
						pool.extentY = extent;
					}

					// The value is read only to move past it and is discarded.
					if (reader.getVersion() > 1792) {
						reader.readValue();
					}
					break;
				case 8:
					count = reader.readByte();

					for (int n = 0; n < count; ++n) {
						pool.addLimitQuery(Query.read(reader, pool, null));
					}
				}

				// Version 1 files store sections in fixed order; later ones name each section.
				if ((version & 0xff00) != 256) {
					section = reader.readByte();
				} else {
					// Version-1 files step through the sections 1, 2, 3 and 5 in order, skipping
					// 4, and stop after 5.
					++section;
					if (section == 4) {
						++section;
					}

					if (section > 5) {
						break;
					}
				}
			}

			// The pool is returned even when some sections were absent. Fields not read keep their
			// defaults.
			reader.finish();
			return pool;
		} else {
			return null;
		}
	}

	public final int getScale() {
		return scale;
	}

	public final void setListener(Listener newListener) {
		listener = newListener;
	}

	public final StateStore getStateStore() {
		return stateStore;
	}

	/**
	 * Appends copies of everything in source to this pool. The returned array is indexed by the
	 * body's id in source, and copied joints, queries and tests use it to find their new bodies.
	 * Entries for ids no longer present in source stay null.
	 */
	public final Body[] copyFrom(ContactPool source) {
		Body[] copies = new Body[source.nextId];

		int n;
		for (n = 0; n < source.bodyCount; ++n) {
			Body copy = source.bodies[n].copy();
			addBody(copy);
			copy.prepare(0);
			// addBody has already given the copy a new id in this pool, so the old id serves only
			// as the key in copies.
			copies[source.bodies[n].id] = copy;
		}

		for (n = 0; n < source.jointCount; ++n) {
			addJoint(source.joints[n].copy(copies));
		}

		for (n = 0; n < source.siteCount; ++n) {
			Site site = source.sites[n];
			addSite(new Site(site));
		}

		for (n = 0; n < source.attachmentCount; ++n) {
			attachedBodies = growBodyArray(attachedBodies, attachmentCount);
			attachedSiteIndex = growIntArray(attachedSiteIndex, attachmentCount);
			attachedFlagsA = growIntArray(attachedFlagsA, attachmentCount);
			attachedFlagsB = growIntArray(attachedFlagsB, attachmentCount);
			Body body = copies[source.attachedBodies[n].id];
			// The copied sites follow this pool's own, and the site is then found by identity, so
			// its index stays correct even when this pool already had sites.
			Site site = sites[siteCount - source.siteCount + source.attachedSiteIndex[n]];
			attachedBodies[attachmentCount] = body;

			for (int k = 0; k < siteCount; ++k) {
				if (sites[k] == site) {
					attachedSiteIndex[attachmentCount] = k;
					break;
				}
			}

			attachedFlagsA[attachmentCount] = 0;
			attachedFlagsB[attachmentCount] = 0;
			++attachmentCount;

			attachedFlagsA[attachmentCount - 1] = source.attachedFlagsA[n];
			attachedFlagsB[attachmentCount - 1] = source.attachedFlagsB[n];
		}

		// Limit queries, pending events and callback tests are copied after the bodies so that
		// copies can remap them. Events whose copy returns null are dropped.
		for (n = 0; n < source.limitQueries.size(); ++n) {
			addLimitQuery(((Query) source.limitQueries.elementAt(n)).copy(copies));
		}

		for (n = 0; n < source.pendingEvents.size(); ++n) {
			Provider event = ((Provider) source.pendingEvents.elementAt(n)).copy();
			if (event != null) {
				pendingEvents.addElement(event);
			}
		}

		Vector tests = source.callbacks.getAll();
		int testCount = tests.size();
		for (n = 0; n < testCount; ++n) {
			addCallback(((MatchTest) tests.elementAt(n)).remap(copies));
		}

		// New Vec2 objects are created for the start and end of every edge, so the two pools share
		// no vectors.
		BodyPair graph = source.contactGraph;

		for (n = 0; n < graph.count; ++n) {
			contactGraph.addSegment(new Vec2(graph.starts[n]), new Vec2(graph.ends[n]), graph.dirs[n]);
		}

		return copies;
	}

	/**
	 * Ids come from a counter that never goes down, so a removed body's id is never reused. Each
	 * insertion re-sorts the array, which stays cheap because the rest is already in order.
	 */
	private void addBody(Body body) {
		if (body != null) {
			body.id = nextId++;
			bodies = growBodyArray(bodies, bodyCount);
			bodies[bodyCount++] = body;
			stateStore.addShape(body.shape);
			updateActiveRange();
			body.setScale(scale);
		}
	}

	public final BodyPair getContactGraph() {
		return contactGraph;
	}

	private void addLimitQuery(Query query) {
		if (query != null) {
			limitQueries.addElement(query);
		}
	}

	/**
	 * Ignored when the body's id is negative. Otherwise removes the body and then every
	 * attachment, joint, limit query and contact that refers to it.
	 */
	public final void removeBody(Body body) {
		if (body.id >= 0) {
			int n;
			for (n = 0; n < bodyCount; ++n) {
				if (bodies[n] == body) {
					bodies[n] = null;
					break;
				}
			}

			// compactArray fills holes from the end and so breaks the minX order.
			// updateActiveRange then restores the order.
			bodyCount = compactArray(bodies, bodyCount);
			updateActiveRange();

			// Backward, so that the entry that compaction moves into slot n has been checked.
			for (n = attachmentCount; n-- > 0;) {
				if (attachedBodies[n] == body) {
					attachedFlagsA[n] = -1;
					attachedFlagsB[n] = -1;
					attachedSiteIndex[n] = -1;
					attachedBodies[n] = null;
					compactIntArray(attachedFlagsA, attachmentCount);
					compactIntArray(attachedFlagsB, attachmentCount);
					compactIntArray(attachedSiteIndex, attachmentCount);
					attachmentCount = compactArray(attachedBodies, attachmentCount);
				}
			}

			// Joints and contacts are nulled in a backward pass and compacted once after it.
			for (n = jointCount; n-- > 0;) {
				if (joints[n].involves(body)) {
					joints[n] = null;
				}
			}

			jointCount = compactArray(joints, jointCount);

			// The scan runs backward so that removeElementAt does not shift elements that have not
			// been checked yet.
			for (n = limitQueries.size(); n-- > 0;) {
				if (((Query) limitQueries.elementAt(n)).getBody() == body) {
					limitQueries.removeElementAt(n);
				}
			}

			for (n = contactCount; n-- > 0;) {
				if (contacts[n].involves(body)) {
					contacts[n] = null;
				}
			}

			contactCount = compactArray(contacts, contactCount);
		}
	}

	/**
	 * Returns the same array while count is below its length. Otherwise returns a copy 32 slots
	 * longer, and the caller must keep the returned reference.
	 */
	static final int[] growIntArray(int[] array, int count) {
		if (array.length <= count) {
			int[] grown = new int[array.length + 32];
			System.arraycopy(array, 0, grown, 0, array.length);
			return grown;
		} else {
			return array;
		}
	}

	static final short[] growShortArray(short[] array, int count) {
		if (array.length <= count) {
			short[] grown = new short[array.length + 32];
			System.arraycopy(array, 0, grown, 0, array.length);
			return grown;
		} else {
			return array;
		}
	}

	private static Body[] growBodyArray(Body[] array, int count) {
		if (array.length <= count) {
			Body[] grown = new Body[array.length + 32];
			System.arraycopy(array, 0, grown, 0, array.length);
			return grown;
		} else {
			return array;
		}
	}

	static final Contact[] growContactArray(Contact[] array, int count) {
		if (array.length <= count) {
			Contact[] grown = new Contact[array.length + 32];
			System.arraycopy(array, 0, grown, 0, array.length);
			return grown;
		} else {
			return array;
		}
	}

	static final Vec2[] growVecArray(Vec2[] array, int count) {
		if (array.length <= count) {
			Vec2[] grown = new Vec2[array.length + 32];
			System.arraycopy(array, 0, grown, 0, array.length);
			return grown;
		} else {
			return array;
		}
	}

	/**
	 * A linear search, because bodies are ordered by minX rather than id. Returns null when no
	 * body has the id.
	 */
	public final Body findBodyById(int id) {
		int found = -1;

		int n;
		for (n = 0; n < bodyCount; ++n) {
			if (bodies[n].id == id) {
				found = n;
				break;
			}
		}

		return found < 0 ? null : bodies[found];
	}

	/**
	 * Null joints are ignored. The array grows by 32 once it is full.
	 */
	public final void addJoint(Bounds joint) {
		if (joint != null) {
			Bounds[] grown = joints;
			if (joints.length <= jointCount) {
				grown = new Bounds[joints.length + 32];
				System.arraycopy(joints, 0, grown, 0, joints.length);
			}
			joints = grown;
			joints[jointCount++] = joint;
		}
	}

	/**
	 * Null sites are ignored, and the array grows the same way as joints.
	 */
	private void addSite(Site site) {
		if (site != null) {
			Site[] grown = sites;
			if (sites.length <= siteCount) {
				grown = new Site[sites.length + 32];
				System.arraycopy(sites, 0, grown, 0, sites.length);
			}
			sites = grown;
			sites[siteCount++] = site;
		}
	}

	private void addCallback(MatchTest test) {
		callbacks.add(test);
	}

	/**
	 * Advances the simulation by one step: applies site attachments and gravity,
	 * detects and solves contacts and joints, integrates the bodies and finally
	 * hands the results to the listener, if one is set.
	 */
	public final void solve() {
		Body[] bodyArray = bodies;
		Bounds[] jointArray = joints;

		int n;
		Body body;
		// Each attached site acts on the pool with its attachment index n before gravity and
		// contacts are handled.
		for (n = 0; n < attachmentCount; ++n) {
			if (attachedBodies[n] != null) {
				sites[attachedSiteIndex[n]].apply(n, this);
			}
		}

		for (n = 0; n < pendingEvents.size(); ++n) {
			pendingEvents.elementAt(n);
		}

		// Only bodies in the active range get gravity and prepare. Bodies outside it are not
		// stepped in this call.
		for (n = firstActive; n < endActive; ++n) {
			if ((body = bodyArray[n]).movable && body.affectedByGravity) {
				body.applyGravity(gravity, scale);
			}

			body.prepare(scale);
		}

		// Contacts are rebuilt before being prepared, so stale contacts from the last step are
		// never solved.
		detectContacts();
		Contact.prepareAll(contacts, contactCount);
		Contact.applyGraph(contacts, contactCount, contactGraph);

		for (n = 0; n < limitQueries.size(); ++n) {
			((Query) limitQueries.elementAt(n)).applyGravity(gravity, scale);
		}

		Query query;
		Vec2 hit;
		for (n = 0; n < limitQueries.size(); ++n) {
			if ((query = (Query) limitQueries.elementAt(n)).enabled) {
				// The first candidate point only moves forward as the bodies are sorted by minX.
				int first = 0;

				for (int b = firstActive; b < endActive; ++b) {
					// A body's x span does not touch points with xs at or below its minX, and
					// since minX only rises the skipped points stay skipped. Unweighted points are
					// passed over as well.
					for (; first < query.count && (query.weights[first] <= 0 || bodyArray[b].minX > query.xs[first]); ++first) {
					}

					// The scan stops at the first weighted point whose x is at or past the body's
					// maxX. This finds every hit only if the weighted points' xs rise with their
					// index.
					for (int point = first; point < query.count && (query.weights[point] <= 0 || bodyArray[b].maxX > query.xs[point]); ++point) {
						if (query.weights[point] > 0 && bodyArray[b].minY < query.ys[point] && bodyArray[b].maxY > query.ys[point] && bodyArray[b].collidable
								&& (hit = ContactSolver.findEdge(bodyArray[b], query.xs[point], query.ys[point])) != null) {
							query.addHit(hit, point);
						}
					}
				}

				contactGraph.filterBy(query);
			}
		}

		for (n = 0; n < contactCount; ++n) {
			contacts[n].prepare(inverseStep);
		}

		for (n = 0; n < jointCount; ++n) {
			jointArray[n].prepare(inverseStep);
		}

		// Velocity passes: within each of the iterations passes, all joints are solved before all
		// contacts, so contacts see the joint impulses of the same pass.
		for (solverPass = 0; solverPass < iterations; ++solverPass) {
			for (n = 0; n < jointCount; ++n) {
				jointArray[n].solve(inverseStep);
			}

			for (n = 0; n < contactCount; ++n) {
				contacts[n].solve();
			}
		}

		// With the default extents of 0, both damping factors are 4096.
		int dampingX = 4096 - extentX;
		int dampingY = 4096 - extentY;

		for (n = firstActive; n < endActive; ++n) {
			bodyArray[n].integrate(scale);
			bodyArray[n].applyDamping(dampingX, dampingY);
		}

		for (n = 0; n < contactCount; ++n) {
			contacts[n].correct(scale, inverseStep);
		}

		long maxError = 0L;

		// Runs at most settleIterations passes and stops early once the largest error returned so
		// far is below 32.
		for (solverPass = 0; solverPass < settleIterations; ++solverPass) {
			for (n = 0; n < contactCount; ++n) {
				long error = contacts[n].solvePosition();
				maxError = maxError < error ? error : maxError;
			}

			if (maxError < 32L) {
				break;
			}
		}

		for (n = firstActive; n < endActive; ++n) {
			bodyArray[n].finishStep(scale);
		}

		for (n = 0; n < limitQueries.size(); ++n) {
			((Query) limitQueries.elementAt(n)).update(scale);
		}

		// Callbacks run only when a listener is set, after all bodies have finished the step.
		if (listener != null) {
			callbacks.dispatch(this, listener);
		}

	}

	// Rebuilds the contact list with a sweep over the bodies sorted by minX.
	protected void detectContacts() {
		for (int n = 0; n < contactCount; n++) {
			contacts[n] = null;
		}
		contactCount = 0;

		// firstNew is always 0 here, so the loop at the end registers every contact found in this
		// call.
		int firstNew = contactCount;
		contactGraph.reset();
		updateActiveRange();
		int liveCount = 0;
		int slotCount = 0;

		// Classic sweep and prune: bodies arrive in rising minX. Each is tested against the bodies
		// still in activeBodies and then added to that list itself.
		for (int b = firstActive; b < endActive; ++b) {
			int minX = bodies[b].minX;
			contactGraph.collectHits(this, bodies[b]);

			int s;
			for (s = 0; s < slotCount; ++s) {
				if (activeBodies[s] != null) {
					// Later bodies have a minX at least as large, so a body that ends before this
					// minX can never overlap them and is dropped.
					if (activeBodies[s].maxX < minX) {
						--liveCount;
						activeBodies[s] = null;
					} else if (bodies[b].minY <= activeBodies[s].maxY && activeBodies[s].minY <= bodies[b].maxY) {
						Body bodyA = bodies[b];
						Body bodyB = activeBodies[s];

						// A pair is tested only if at least one body is movable, both are
						// collidable, and their collision masks share no bit.
						if ((bodyA.movable || bodyB.movable) && (bodyA.collisionMask & bodyB.collisionMask) == 0 && bodyA.collidable && bodyB.collidable) {
							if (!(bodyA.shape instanceof CompoundShape) && !(bodyB.shape instanceof CompoundShape)) {
								Contact contact;
								if ((contact = ContactSolver.solve(bodyA, bodyB)) != null) {
									contacts = growContactArray(contacts, contactCount);
									contacts[contactCount] = contact;
									contactCount++;
								}
							} else {
								// A plain shape counts as one child. For example, a compound with
								// 3 children against a polygon gives 3 × 1 child tests.
								int childrenA = 1;
								int childrenB = 1;
								if (bodyA.shape instanceof CompoundShape) {
									childrenA = ((CompoundShape) bodyA.shape).childCount();
								}

								if (bodyB.shape instanceof CompoundShape) {
									childrenB = ((CompoundShape) bodyB.shape).childCount();
								}

								for (int childA = 0; childA < childrenA; childA++) {
									for (int childB = 0; childB < childrenB; childB++) {
										Contact contact;
										if ((contact = ContactSolver.solveAt(bodyA, childA, bodyB, childB)) != null) {
											contacts = growContactArray(contacts, contactCount);
											contacts[contactCount] = contact;
											contactCount++;
										}
									}
								}
							}
						}
					}
				}
			}

			// The new body is added after the tests, so it is never paired with itself.
			activeBodies = growBodyArray(activeBodies, slotCount);
			activeBodies[slotCount++] = bodies[b];
			++liveCount;
			// Compact once more than half of the slots are empty.
			if (slotCount > (liveCount << 1)) {
				slotCount = compactArray(activeBodies, slotCount);
			}
		}

		// Once the graph is finished, each body finishes detection, and only then are the new
		// contacts registered with both of their bodies.
		contactGraph.compact();

		int i;
		for (i = firstActive; i < endActive; ++i) {
			bodies[i].finishDetection();
		}

		for (i = firstNew; i < contactCount; ++i) {
			Contact contact;
			(contact = contacts[i]).active = false;
			contact.bodyA.addContact(contact);
			contact.bodyB.addContact(contact);
		}
	}

	// Moves non-null entries to the front and returns the new number of entries.
	private static int compactArray(Object[] array, int count) {
		// Fills holes by moving entries from the end of the array, so the order of entries is not
		// kept. For example, [A, null, B, C] with count 4 becomes [A, C, B, null] and returns 3.
		int result = count;
		int low = 0;
		int high = count - 1;

		for (; low < high; --high) {
			while (array[low] != null && low < high) {
				++low;
			}

			while (array[high] == null && low < high) {
				--high;
			}

			if (low < high) {
				array[low] = array[high];
				array[high] = null;
			}

			if (array[high] == null) {
				result = high;
			}
		}

		// Trims trailing nulls that the swap loop left uncounted. An all-null array returns 0.
		for (; result > 0 && array[result - 1] == null; --result) {
		}

		return result;
	}

	// Moves entries other than -1 to the front.
	static final int compactIntArray(int[] array, int count) {
		// Uses the same swaps as compactArray, with -1 marking holes. Only the final hole moved
		// into sets the returned count.
		int result = count;
		int low = 0;
		int high = count - 1;

		for (; low < high; --high) {
			while (array[low] != -1 && low < high) {
				++low;
			}

			while (array[high] == -1 && low < high) {
				--high;
			}

			if (low < high) {
				array[low] = array[high];
				array[high] = -1;
				result = high;
			}
		}

		return result;
	}

	// Sorts the bodies by minX and finds the range that lies within the cutoffs.
	private final void updateActiveRange() {
		// An insertion sort by minX, which runs in about linear time when only a few bodies have
		// moved since the last sort.
		for (int i = 1; i < bodyCount; i++) {
			Body body = bodies[i];
			int j = i - 1;

			for (; j >= 0 && bodies[j].minX > body.minX; j--) {
				bodies[j + 1] = bodies[j];
			}

			bodies[j + 1] = body;
		}

		// firstActive is the first body whose maxX exceeds cutoffLow. endActive is one past the
		// last body whose minX is below cutoffHigh.
		firstActive = -1;
		endActive = bodyCount;

		for (int i = 0; i < bodyCount; i++) {
			if (firstActive < 0 && bodies[i].maxX > cutoffLow) {
				firstActive = i;
			}

			if (bodies[i].minX < cutoffHigh) {
				endActive = i + 1;
			}
		}

		// When no body passes the low cutoff, the range starts at 0. With no bodies at all it is
		// empty, since endActive is 0.
		if (firstActive < 0) {
			firstActive = 0;
		}

	}

	public final int getBodyCount() {
		return bodyCount;
	}

	public final Body[] getBodies() {
		return bodies;
	}

	public final Bounds[] getJoints() {
		return joints;
	}

	/**
	 * Copies the body's contacts up to the first null into a new 8-slot array. Unused slots stay
	 * null.
	 */
	public static Contact[] collectContacts(Body body) {
		Contact[] result = new Contact[8];
		int count = 0;
		Contact[] bodyContacts = body.getContacts();

		for (int n = 0; n < bodyContacts.length && bodyContacts[n] != null; n++) {
			result[count++] = bodyContacts[n];
		}

		return result;
	}
}
