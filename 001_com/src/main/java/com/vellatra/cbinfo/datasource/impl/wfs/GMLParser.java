/*
 * Turns a GML feature collection string into a RowList, one Row per feature. SAXHandler.read is
 * given a ParserMap that maps the root element to FeatureCollectionParser, which hands
 * featureMember children to FeatureMemberParser, which hands any child to FeatureParser.
 * FeatureParser builds one FeatureElement per feature and stores each property element under its
 * element name, as either a parsed geometry or plain text. getRowList then merges every feature's
 * RowMetadata and fills one Row per feature against the merged metadata. The map and the three
 * parsers are created lazily and cached on the instance.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.gistools.geom.GeometryFactories;
import com.vellatra.gistools.sax.AbstractComplexParser;
import com.vellatra.gistools.sax.AddAllParser;
import com.vellatra.gistools.sax.ComplexElement;
import com.vellatra.gistools.sax.ComplexParser;
import com.vellatra.gistools.sax.ListElement;
import com.vellatra.gistools.sax.ParserMap;
import com.vellatra.gistools.sax.SAXHandler;
import com.vellatra.gistools.sax.gml.geom.GeometryParsers;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GMLParser
{
  /**
   * Supplies the geometry ParserMap that property elements use for their nested content, so GML
   * geometries become JTS Geometry values.
   */
  protected GeometryParsers gp = new GeometryParsers(GeometryFactories.fixedMax8);

  private ParserMap collectionMap;

  private ComplexParser collectionParser, memberParser, featureParser;

  /**
   * Null means the collection root element is matched as "FeatureCollection".
   */
  private String rootElement = null;

  public GMLParser()
  {
    super();

  }

  /**
   * Must be called before the first getRowList, because getFeatureCollectionMap caches the map
   * built from this value.
   */
  public void setRootElement(String rootElement)
  {
    this.rootElement = rootElement;
  }

  /**
   * Works in two passes: the first folds each feature's metadata into one RowMetadata, and the
   * second creates a Row for each feature against it. Returns null when nothing was read or no
   * non-null feature was found.
   */
  public RowList getRowList(String gml) throws Exception
  {
    ListElement e = (ListElement) SAXHandler.read(gml, getFeatureCollectionMap(), null);
    RowMetadata rm = null;
    if(e != null)
    {
      if(e.size() > 0)
      {
        for(Object o : e.getList())
        {
          if(o != null)
          {
            FeatureElement fe = (FeatureElement) o;

            if(rm == null)
            {
              rm = fe.getRowMetadata();
            } else
            {
              RowMetadata rm2 = fe.getRowMetadata();
              // Combining with RowMetadata.compose lets features that carry different properties
              // share a single list; a column missing from a feature is simply left unset in its
              // row.
              RowMetadata rm3 = RowMetadata.compose(rm, rm2);
              rm = rm3;
            }
            
            // TODO. Figure out the maximum lengths of the string fields
          }
        }
      }
    }
    
    RowList rl = null; 
    if(rm != null)
    {
      rl = rm.createRowList();
      for(Object o : e.getList())
      {
        FeatureElement fe = (FeatureElement) o;
        if(rl == null)
        {
          rl = rm.createRowList();
        }
        // Values are looked up by column name, so a feature's own property order does not need to
        // match the merged column order.
        Row r = fe.getRow(rm);
        rl.add(r);
      }
    }

    return rl;
  }

  /**
   * Built once; later changes to rootElement have no effect on an instance that has already
   * parsed.
   */
  private ParserMap getFeatureCollectionMap()
  {
    if(collectionMap == null)
    {
      collectionMap = new ParserMap();
      if(rootElement == null)
      {
        collectionMap.put("FeatureCollection", getFeatureCollectionParser());
      } else
      {
        collectionMap.put(rootElement, getFeatureCollectionParser());
      }
    }
    return collectionMap;
  }
  
  private ComplexParser getFeatureCollectionParser()
  {
    if(collectionParser == null)
    {
      collectionParser = new FeatureCollectionParser();
    }
    return collectionParser;
  }
  
  private ComplexParser getFeatureMemberParser()
  {
    if(memberParser == null)
    {
      memberParser = new FeatureMemberParser();
    }
    return memberParser;
  }
  
  private ComplexParser getFeatureParser()
  {
    if(featureParser == null)
    {
      featureParser = new FeatureParser();
    }
    return featureParser;
  }
  

  private class FeatureCollectionParser extends AddAllParser
  {
    public FeatureCollectionParser()
    {
      // Pairs the element name featureMember with the member parser, so features are reached only
      // through featureMember children of the root.
      super("featureMember", getFeatureMemberParser()); 
    }
  }

  private class FeatureMemberParser extends AddAllParser
  {
    public FeatureMemberParser()
    {
      // Makes FeatureParser the default for every child, so a feature element of any type name is
      // accepted.
      getMap().setDefaultParser(getFeatureParser());
    }
  }

  private class FeatureParser extends AbstractComplexParser
  {
    public FeatureParser()
    {
      ParserMap gm = gp.getGeometryMap();
     
      // Property parser for every child of a feature, given the geometry map so that geometry
      // elements nested in a property are parsed.
      getMap().setDefaultParser(new AbstractComplexParser(gm)
      {

        public ComplexElement startElement(String elementName, Attributes attrs)
        {
          ComplexElement ret = new ListElement();
          return ret;
        }

        // A nested parsed result, such as a geometry, takes precedence over text; only the first
        // one is kept.
        public Object parseContents(ComplexElement element) throws SAXException
        {
          if(element.size() > 0)
          {
            return element.get(0);
          } else
          {
            return element.getText();
          }
        }

        public void endElement(String elementName, ComplexElement element, ComplexElement parent) throws SAXException
        {
          Object o = parseContents(element);
          // Properties that yield null are skipped, so they get no name entry and no value.
          if(o == null)
          {
            return;
          }
          // The parent must be the FeatureElement created in startElement, so properties have to
          // be direct children of the feature element.
          FeatureElement fe = (FeatureElement) parent;
          
          fe.add(elementName, o);         
          
        }
      });

    }

    public ListElement startElement(String elementName, Attributes attrs)
    {

      // Reads fid with an empty namespace; a missing attribute gives null, which is still stored
      // as FeatureId.
      String fid = SAXHandler.getAttribute(attrs, "", "fid", null);
      return new FeatureElement(elementName, fid);
    }

    public FeatureElement parseContents(ComplexElement element) throws SAXException
    {
      return (FeatureElement) element;
    }

  }

  /**
   * A ListElement whose values sit in the same order as their names in nameList; nameMap maps a
   * name to its value's index.
   */
  private static class FeatureElement extends ListElement
  {
    public final String featureName;

    Map<String, Integer> nameMap = new HashMap<String, Integer>();
    
    List<String> nameList = new ArrayList<String>();

    public FeatureElement(String name, String fid)
    {
      this.featureName = name;
      // FeatureId always takes index 0, ahead of every property.
      add("FeatureId", fid);
     
    }

    public List<String> getNameList()
    {
      return this.nameList;
    }
    
    public void add(String name, Object value)
    {
      // The index is recorded before the value is appended, so it equals the position the value
      // lands at. For a repeated name, nameMap keeps only the latest index while nameList keeps
      // both entries.
      nameMap.put(name, super.size());
      nameList.add(name);
      add(value);
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();

      sb.append("<").append(featureName).append(">\n");
      int s = this.size();
      for(int i = 0; i < s; i++)
      {
        sb.append(" <").append(nameList.get(i)).append(">").append((Object) get(i));
        sb.append("</").append(nameList.get(i)).append(">\n");
      }

      sb.append("</").append(featureName).append(">\n");

      return sb.toString();
    }

    public Object getValue(String attrName)
    {
      Integer i = nameMap.get(attrName);

      return (i != null)? get(i.intValue()): null;
    }
    
    public Object getValue(int index)
    {
      return get(index);
    }

    public void setValue(String attrName, Object value)
    {
      Integer i = nameMap.get(attrName);
      if(i != null)
      {
        setValue(i.intValue(), value);
      }
    }
    
    /**
     * Writes straight into the inherited results list and leaves nameMap and nameList unchanged.
     */
    public void setValue(int index, Object value)
    {
      this.results.set(index, value);
    }

    
    /**
     * Geometry columns receive the object itself and all other columns its toString; a null value
     * leaves the column unset.
     */
    public Row getRow(RowMetadata rm)
    {
      Row r = rm.createRow("");
      for(int i = 0; i < rm.size(); i++)
      {
        ColumnMetadata cm = rm.column(i);
        String name = cm.getName();
        Object value = getValue(name);
        if(value != null)
        {
          // type index 9 is the geometry column type
          if(cm.getType().getIndex() == 9)
          {
            r.column(i).setObject(value);
            
          } else
          {
            r.column(i).setObject(value.toString());

          }
        }
      }
      return  r;
    }
    
    
    public RowMetadata getRowMetadata()
    {
      RowMetadata rm = new RowMetadata(0);
      for( String n: this.nameList )
      {
        ColumnMetadata cm = null;
        
        // For a repeated name getValue returns the last value, so that value alone decides the
        // column type.
        boolean isGeometry = (getValue(n) instanceof Geometry);
        if(isGeometry)
        {
          cm = new ColumnMetadata(n, 9);
        } else
        {          
          cm = new ColumnMetadata(n, 5);
          
        }
               
        rm.add(cm);
      }
      return rm;
    }
    
  }

}
