package com.vellatra.cbinfo.datasource.impl.arcsde2;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts ESRI style polygons to SFS-valid form. An ESRI ring may touch
 * itself and thereby hold several rings in one coordinate sequence. Those
 * rings are split apart; the rings of the sign holding the largest area
 * become the exterior, the others become interior rings. Spikes, zero area
 * rings and rings sharing edges are reported as {@link EsriToSfsOpException}.
 **/
public class EsriToSfsOp {

    /**
     * Each code is an index into msg, so the codes and the messages must stay in the same order.
     */
    public static final int INVALID_NUM_OF_EXTERIORS_WAS = 0;

    public static final int INVALID_NUM_OF_INTERIORS_WAS = 1;

    public static final int RING_SHARES_EDGE_WITH_RING_AT = 2;

    public static final int SPIKE_DETECTED_AT = 3;

    public static final int ZERO_AREA_RING_DETECTED_AT = 4;
    /**
     * A message to go with a given message code.
     */
    private static String[] msg = { "Invalid # of exterior boundaries detected in outer ring of polygon. Was ",
            "Invalid # of interior boundaries detected in inner ring of polygon. Was ",
            "Ring shares edge with other ring at or near ", "Spike detected at ", "Zero (0) area ring detected at ", };

    /**
     * Codes outside 0 to 4 throw ArrayIndexOutOfBoundsException.
     */
    public static String getMessage(final int msgNum) {
        return msg[msgNum];
    }

    public static class EsriToSfsOpException extends Exception {
        private static final long serialVersionUID = 1L;

        public final int messageNumber;

        /**
         * The message is the fixed text for the code followed by append.
         */
        public EsriToSfsOpException(final int msgNum, String append) {
            super(EsriToSfsOp.getMessage(msgNum) + append);
            this.messageNumber = msgNum;
        }
    }

    /**
     * Convenience method. Makes an <code>EsriToSfsOp</code> and extracts the
     * result.
     * 
     * @param shapefileReaderGeometry
     *            a Geometry in ESRI form.
     * @return an SFS-valid version.
     */
    public static Geometry esriToSfs(Geometry shapefileReaderGeometry) throws EsriToSfsOpException {
        EsriToSfsOp op = new EsriToSfsOp(shapefileReaderGeometry);
        return op.getResult();
    }

    public static Polygon esriToSfs(Polygon shapefileReaderPolygon) throws EsriToSfsOpException {
        EsriToSfsOp op = new EsriToSfsOp(shapefileReaderPolygon);
        return (Polygon) op.getResult();
    }

    final GeometryFactory factory;

    final Geometry input;

    Geometry output;

    public EsriToSfsOp(Geometry shapefileReaderGeometry) throws EsriToSfsOpException {
        this(shapefileReaderGeometry, shapefileReaderGeometry.getFactory());
    }

    public EsriToSfsOp(Geometry g, GeometryFactory factory) throws EsriToSfsOpException {
        if (factory == null) {
            factory = g.getFactory();
        }
        // Uses the given factory, then the geometry's own, then a default GeometryFactory.
        this.factory = factory != null ? factory : new GeometryFactory();
        input = g;
    }

    public Geometry getResult() throws EsriToSfsOpException {
        // Converted on the first call and cached for later calls.
        if (output == null) {
            output = convert(input);
        }
        return output;
    }

    private Geometry convert(Geometry g) throws EsriToSfsOpException {
        if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            return convert(p);
        }
        if (g instanceof MultiPolygon) {
            MultiPolygon mp = (MultiPolygon) g;
            Polygon[] polys = new Polygon[mp.getNumGeometries()];
            // Tracks whether any part changed, so an unchanged input is returned as the same
            // instance.
            boolean converted = false;
            for (int i = 0; i < polys.length; i++) {
                Polygon p = (Polygon) mp.getGeometryN(i);
                polys[i] = convert(p);
                converted |= polys[i] != p;
            }

            return converted ? factory.createMultiPolygon(polys) : g;
        }
        // True only when the class is exactly GeometryCollection. Other collection subclasses,
        // such as multi points or lines, fall through unchanged.
        if (g.getClass().isAssignableFrom(GeometryCollection.class)) {
            GeometryCollection gc = (GeometryCollection) g;
            Geometry[] geoms = new Geometry[gc.getNumGeometries()];
            boolean converted = false;
            for (int i = 0; i < geoms.length; i++) {
                Geometry gn = gc.getGeometryN(i);
                geoms[i] = convert(gn);
                converted |= geoms[i] != gn;
            }
            return converted ? factory.createGeometryCollection(geoms) : g;
        }
        return g;

    }

    private Polygon convert(Polygon p) throws EsriToSfsOpException {
        // Null or empty polygons are returned as they are.
        if (p == null || p.isEmpty())
            return p;

        // First split the enclosing ring, and collect info on its nature.
        LinearRingExtracter exterior = new LinearRingExtracter((LinearRing) p.getExteriorRing());

        // Extract all exterior and interior rings.
        // Verify that there is one and only one exterior ring.
        // There may be any number of interiors.

        List<LinearRing> allOuters = exterior.getOuters();
        List<LinearRing> allInners = exterior.getInners();

        // Exactly one exterior is required. The message points at the first outer ring, else the
        // first inner ring, else has no location.
        if (allOuters.size() != 1) {
            Coordinate c = allOuters.size() > 0 ? allOuters.get(0).getCoordinate() : allInners.size() > 0 ? allInners
                    .get(0).getCoordinate() : null;
            throw new EsriToSfsOpException(INVALID_NUM_OF_EXTERIORS_WAS, "" + allOuters.size()
                    + (c != null ? " at or near " + c : ""));
        }

        int hs = p.getNumInteriorRing();

        for (int h = 0; h < hs; h++) {

            LinearRingExtracter interior = new LinearRingExtracter((LinearRing) p.getInteriorRingN(h));

            // An interior ring may only split into rings of one sign;
            // all of them become interior rings of the result.
            List<LinearRing> subOuters = interior.getOuters();
            List<LinearRing> subInners = interior.getInners();

            // Pieces of an interior ring must all share one sign, and all of them become holes.
            if (subInners.size() > 0) {
                throw new EsriToSfsOpException(INVALID_NUM_OF_INTERIORS_WAS, "" + subInners.size() + " at or near "
                        + subInners.get(0).getCoordinate());
            }

            // The exterior's other-sign pieces and every interior piece together form the holes of
            // the result.
            allInners.addAll(subOuters);

        }

        // One outer piece and no holes means the input already has SFS form.
        if (allInners.size() == 0)
            return p; // no interiors, nothing to change

        Polygon res = factory.createPolygon(allOuters.get(0), allInners.toArray(new LinearRing[allInners.size()]));
        return res;

    }

    class LinearRingExtracter {

        /**
         * Keys are JTS Coordinates, whose equals compares x and y only, so repeats are detected in
         * 2D.
         */
        Map<Coordinate, IndexedCoordinate> coordMap = new HashMap<Coordinate, IndexedCoordinate>();

        List<IndexedCoordinate> ixList = new ArrayList<IndexedCoordinate>();

        List<LinearRing> positiveList = new ArrayList<LinearRing>(),
                // positive areas 
        negativeList = new ArrayList<LinearRing>(); // negative areas

        

        // remember the largest areas for this esri "polygon"...
        // needed to tell exteriors from interiors
        double maxPositiveArea = 0.0, maxNegativeArea = 0.0;

        LinearRingExtracter(LinearRing ring) throws EsriToSfsOpException {
            extractRings(ring);
        }

        /**
         * Walks the coordinates. When one repeats an earlier vertex still in the list, the stretch
         * from that vertex to here is closed off as its own ring and removed. For example, A B C D
         * A yields one ring of 5 coordinates.
         */
        void extractRings(LinearRing ring) throws EsriToSfsOpException {
            // scan the coords for repeated coordinates;
            // each closed part is collected as a separate ring.
            final CoordinateSequence cs = ring.getCoordinateSequence();
            IndexedCoordinate ic = createIndexed(cs.getCoordinate(0));
            IndexedCoordinate match;

            addToMap(ic); // first coordinate in the ring
            final int size = cs.size();
            for (int i = 1; i < size; i++) {
                ic = createIndexed(cs.getCoordinate(i));
                match = getMatch(ic);
                if (match == null) {
                    addToMap(ic);
                } // else the coordinate repeats; a ring or spike closes here
                else {
                    // The coordinate belongs to a ring already extracted.
                    if (match.index < 0)
                        throw new EsriToSfsOpException(RING_SHARES_EDGE_WITH_RING_AT, "" + match.coord);
                    // size() already includes the repeated coordinate. For example, a match at 2
                    // with size 7 gives a ring of 5 coordinates.
                    int numCoords = size() - match.index;
                    // Two or fewer coordinates means a consecutive duplicate, which is skipped.
                    if (numCoords > 2) {
                        // Three coordinates is A X A, an out-and-back spike at X.
                        if (numCoords == 3) {
                            // spike
                            Coordinate c = get(match.index + 1).coord;
                            throw new EsriToSfsOpException(SPIKE_DETECTED_AT, "" + c);
                        }
                        // create the ring.
                        Coordinate[] cArray = new Coordinate[numCoords];
                        cArray[0] = new Coordinate(match.coord);
                        Coordinate cx = cArray[0];
                        int s = match.index + 1;
                        int n = 1;
                        double area = 0.0;
                        for (int ss = size(); s < ss; s++, n++) {
                            ic = get(s);
                            ic.index = -1; // Don't ever match this coordinate up again.
                            cArray[n] = ic.coord;
                            // This is twice the trapezoid area, and its sign depends on direction.
                            // For example, (0,0)(0,1)(1,1)(1,0)(0,0) sums 0+2+0+0, giving area 1,
                            // so clockwise is positive here.
                            area += (ic.coord.x - cx.x) * (ic.coord.y + cx.y);
                            cx = ic.coord;
                        }
                        // The match stays in the list, so an enclosing loop can still close on it.
                        setSize(match.index + 1); // Truncate back to the matched coordinate.
                        addRing(cArray, area * 0.5); // "Bank" the saved ring
                    } // Otherwise the repeated coordinate is ignored.
                }
            } // for each coordinate
        } // extractRings()

        IndexedCoordinate createIndexed(Coordinate c) {
            IndexedCoordinate ic = new IndexedCoordinate(c, ixList.size());
            ixList.add(ic);
            return ic;
        }

        // Map location retrievers.

        IndexedCoordinate getMatch(IndexedCoordinate ic) {
            return coordMap.get(ic.coord);
        }

        int size() {
            return ixList.size();
        }

        IndexedCoordinate get(int i) {
            return ixList.get(i);
        }

        // Trim the list length.
        void setSize(int size) {
            ixList = ixList.subList(0, size); // truncate back to...
        }

        // Map coord loader.

        void addToMap(IndexedCoordinate ic) {
            coordMap.put(ic.coord, ic);
        }

        void addRing(Coordinate[] cArray, double area) throws EsriToSfsOpException {
            LinearRing ring = factory.createLinearRing(cArray);
            double absArea = Math.abs(area);
            // A zero-area ring is reported at its second coordinate.
            if (absArea <= 0.0) {// zero 
                throw new EsriToSfsOpException(ZERO_AREA_RING_DETECTED_AT, "" + cArray[1]);
            } else if (area > 0.0) {
                if (absArea > maxPositiveArea)
                    maxPositiveArea = absArea;
                positiveList.add(ring);
            } else {
                if (absArea > maxNegativeArea)
                    maxNegativeArea = absArea;
                negativeList.add(ring);
            }
        }

        // return the rings of the sign holding the largest single ring area.
        List<LinearRing> getOuters() {
            // On a tie, including no rings at all, the negative list counts as outer. When no
            // rings were found, that list is empty and an exterior fails the one-exterior check.
            return maxPositiveArea > maxNegativeArea ? positiveList : negativeList;
        }

        // return the rings of the other sign.
        List<LinearRing> getInners() {
            return maxPositiveArea > maxNegativeArea ? negativeList : positiveList;
        }

    } // LinearRingExtracter class

    // Nested class
    static class IndexedCoordinate {
        Coordinate coord;

        /**
         * Position in ixList, or -1 once the coordinate has been taken into a banked ring.
         */
        int index;

        IndexedCoordinate(Coordinate c, int ix) {
            this.coord = c;
            this.index = ix;
        }

        public String toString() {
            return this.getClass().getSimpleName() + '(' + index + ',' + coord + ')';
        }
    } // IndexedCoordinate class

} // EsriToSfsOp
