/*
 * "read-spatial" command that limits reading to a box taken from the input row's min/max _wc
 * columns, clipped to the layer extent. A box that misses the extent returns null, which the base
 * class turns into an empty iterator. Without an input row it searches with an empty shape in the
 * layer's coordinate reference.
 */
package com.vellatra.cbinfo.datasource.impl.arcsde.command;

import com.vellatra.cbinfo.datasource.impl.arcsde.SDEGeometryBuilders;
import com.vellatra.cbinfo.datasource.impl.arcsde.SDEIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeException;
import com.esri.sde.sdk.client.SeExtent;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeShape;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

public class SDEReadSpatialCommand extends SDEAbstractReadCommand {

    public SDEReadSpatialCommand() {
        super();
        commandName = "read-spatial";
    }

   

    protected SDEIterator createSDEIterator(Row inputRow, SeConnection seConn, SeLayer seLayer, SeTable seTable, SeVersion version) throws SeException, Exception {
        SeShape shapes[] = new SeShape[1];

        
      if (inputRow != null) {
         double minX = inputRow.column("min_x_wc").toDouble();
         double minY = inputRow.column("min_y_wc").toDouble();
         double maxX = inputRow.column("max_x_wc").toDouble();
         double maxY = inputRow.column("max_y_wc").toDouble();

         // A zero-width range is widened by 1 on each side, so x 10..10 becomes 9..11 and the
         // polygon has area.
         if (minX == maxX) {
             minX = minX - 1;
             maxX = maxX + 1;           
         }

         if (minY == maxY) {
             minY = minY - 1;
             maxY = maxY + 1;
         } 

         SeExtent env = seLayer.getExtent();
         // A box disjoint from the layer extent gives no iterator.
         if (maxX < env.getMinX() || env.getMaxX() < minX || maxY < env.getMinY() || env.getMaxY() < minY) {
            return null;
         }
         // Clamps the box to the extent. With layer x 0..100, a box of -5..50 becomes 0..50.
         if (minX < env.getMinX()) minX = env.getMinX();
         if (minY < env.getMinY()) minY = env.getMinY();
         if (maxX > env.getMaxX()) maxX = env.getMaxX();
         if (maxY > env.getMaxY()) maxY = env.getMaxY();
         // The ring repeats its first corner to close it.
         Coordinate coords[] = {new Coordinate(minX, minY), new Coordinate(maxX, minY), new Coordinate(maxX, maxY), new Coordinate(minX, maxY), new Coordinate(minX, minY)};
         GeometryFactory gf = new GeometryFactory(new PrecisionModel(8.388608E06));
         Polygon polygon = gf.createPolygon(gf.createLinearRing(coords),null);
            
         shapes[0] = SDEGeometryBuilders.constructShape(polygon, seLayer.getCoordRef(), seLayer.getQualifiedName());
      } else {
         shapes[0] = new SeShape(seLayer.getCoordRef());
      }

      SDEIterator iter = null;
      // If no shape was built, null is returned and the base class substitutes an empty iterator.
      if (shapes[0] != null) {
         iter = new SDEIterator(seConn, seLayer, seTable, version, shapes,0);

      }
      return iter;
    }
  
}
