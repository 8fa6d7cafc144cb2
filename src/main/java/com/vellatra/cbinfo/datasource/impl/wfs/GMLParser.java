/*
 * Turns a GML feature collection string into a RowList. A chain of SAX parsers, each created
 * lazily and cached in a field, follows the nesting. The collection element, named
 * FeatureCollection or the name set with setRootElement, sends featureMember children to a member
 * parser, which hands any child to the feature parser. Inside a feature, each property becomes a
 * name/value pair holding either a parsed geometry or the element text. getRowList merges the
 * metadata of all features into one schema and builds one row per feature against it.
 * setRootElement only counts if it is called before the first parse, because the map is cached.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GMLParser 
{
  /**
   * Supplies the geometry parser map that FeatureParser uses for nested property elements.
   */
  protected GeometryParsers gp= new GeometryParsers(GeometryFactories.fixedMax8); 
  private ParserMap collectionMap; 
  private ComplexParser collectionParser; 
  private ComplexParser memberParser; 
  private ComplexParser featureParser;  
  private String rootElement=null;
  
  public GMLParser()
   {
   }
  
   public void setRootElement(String rootElement)
   {
    this.rootElement=rootElement;
   }
      
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public RowList getRowList(String gml) throws Exception
    {
    
     ListElement e=(ListElement)SAXHandler.read(gml, getFeatureCollectionMap(), null);
     
     // Calculate composed Rowmetadata from all features
     RowMetadata rm=null;
     // The first non-null feature's metadata becomes the base; each later feature's metadata is
     // merged into the running result with RowMetadata.compose, and the name is set to fromgml
     // again after each step.
     if(e!=null && e.size()>0)
       {
        Iterator iter=e.getList().iterator();
        while(iter.hasNext())
         {
          Object o=iter.next();
          if(o!=null)
          {
          FeatureElement fe=(FeatureElement)o;
          if(rm==null) 
            {
             rm=fe.getRowMetadata(); rm.setName("fromgml");
            }
          else
            {
             RowMetadata rm2=fe.getRowMetadata();
             RowMetadata rm3=RowMetadata.compose(rm, rm2);
             rm=rm3; rm.setName("fromgml");
            }            
          }
         }  
       }
    // rl stays null when the parse gave no list or no features, so the caller gets null rather
    // than an empty list.
    RowList rl = null;
    // And create the RowList to be returned
    if(rm!=null)
      {
       rl = rm.createRowList();
       Iterator iter=e.getList().iterator();
       while(iter.hasNext())
        {
         Object o = iter.next();
         FeatureElement fe=(FeatureElement)o;
         if(rl==null) rl = rm.createRowList();
         // Rows are built against the merged metadata, so a column that a feature lacks is left
         // unset in its row.
         Row r=fe.getRow(rm);
         rl.add(r);
        }                     
      }
     return rl;
    }
   
   ///////////////////////////////////////////////////////////
   // MAP AND PARSERS FOR FEATURECOLLECTION AND ITS CHILDREN
   ///////////////////////////////////////////////////////////
   
   private ParserMap getFeatureCollectionMap()
   {
      if(collectionMap == null)
       {
        collectionMap = new ParserMap();  
        if(rootElement==null)
        collectionMap.put("FeatureCollection", getFeatureCollectionParser());
        else
          collectionMap.put(rootElement, getFeatureCollectionParser());  
       }
      return collectionMap;
   }
   
  
   private ComplexParser getFeatureCollectionParser()
   {
      if(collectionParser == null) collectionParser = new FeatureCollectionParser();
      return collectionParser;      
   }
   
   private class FeatureCollectionParser extends AddAllParser
   {
      public FeatureCollectionParser()
      {
        // Maps featureMember children of the collection element to the member parser.
        super("featureMember", getFeatureMemberParser());   
      }
   }
   

   private ComplexParser getFeatureMemberParser()
   { 
     if(memberParser == null) memberParser = new FeatureMemberParser();
     return memberParser;      
   }
   

   private class FeatureMemberParser extends AddAllParser
   {
      public FeatureMemberParser()
      {
      // Any child of featureMember, whatever its element name, goes to the feature parser, so
      // feature type names need not be known in advance.
      getMap().setDefaultParser(getFeatureParser());
      }
   }
   
   
   private ComplexParser getFeatureParser()
   {
      if(featureParser == null) featureParser = new FeatureParser();
      return featureParser;      
   }
   
   
   private class FeatureParser extends AbstractComplexParser
   {
      public FeatureParser()
      {
        ParserMap gm=gp.getGeometryMap();
        // Every child of a feature, whatever its name, is handled by this anonymous parser, whose
        // map holds the geometry parsers for nested elements.
        getMap().setDefaultParser(new AbstractComplexParser(gm) 
          {
           public ComplexElement startElement(String elementName, Attributes attrs)
            {
             return new ListElement();  
            }
            
           public Object parseContents(ComplexElement element) throws SAXException
           {
            // A property with a parsed child counts as a geometry and its first child is returned;
            // otherwise its text is the value, and a null value is not added to the feature.
            if(element.size()>0) return element.get(0); // Geometry
            return element.getText(); // Text value       
           }
          
           
           public void endElement(String elementName, ComplexElement element, ComplexElement parent) throws SAXException
            {
              Object o=parseContents(element);
              if(o==null) return;
              // This parser is the default only inside FeatureParser's map, so the parent is the
              // FeatureElement created by startElement below.
              FeatureElement fe=(FeatureElement)parent;
              fe.add(elementName, o);
            }
          }
        );
      }

      
      public ListElement startElement(String elementName, Attributes attrs)
      {
       // fid is read with an empty namespace and a null default and stored as the first value
       // under FeatureId; a missing fid stores null.
       String fid=SAXHandler.getAttribute(attrs, "", "fid", null);                                                                                                   
       return new FeatureElement(elementName, fid);  
      }
      
        
      public FeatureElement parseContents(ComplexElement element) throws SAXException
      {
       return (FeatureElement)element;    
      }
    }

    
   /**
    * Keeps values in list order, with a parallel nameList and a nameMap from name to index, so a
    * value can be fetched by position or by property name.
    */
   private static class FeatureElement extends ListElement
   {
    public final String featureName;
    Map<String, Integer> nameMap=new HashMap<String, Integer>();  
    List<String> nameList=new ArrayList<String>();
    
    public FeatureElement(String name, String fid)
    {
     featureName=name;
     add("FeatureId", fid);  
    }
    
    public List<String> getNameList()
    {
     return nameList;
    }
    
    public void add(String name, Object value)
    {
     // The index is taken before the value is appended, so it is that value's position; a repeated
     // name adds a second list entry, but the map then points only to the latest one.
     nameMap.put(name,this.size());  
     nameList.add(name);
     this.add(value);
    }
    
    public String toString()
    {
      StringBuilder sb=new StringBuilder(128);
      sb.append("<").append(featureName).append(">\n");
      int s=size();
      for(int i=0;i<s;i++)
       {
        sb.append(" <").append(nameList.get(i)).append(">").append((Object)get(i));  
        sb.append("</").append(nameList.get(i)).append(">\n");
       }
      sb.append("</").append(featureName).append(">\n");
      return sb.toString();    
    }
    
    
    public Object getValue(String attrName)
     {
      Integer i=nameMap.get(attrName);
      return (i!=null)?get(i.intValue()):null;  
     }
     
    public Object getValue(int index)
    {
     return get(index);  
    }
    
    public void setValue(String attrName, Object value)
    {
      Integer i=nameMap.get(attrName);
      if(i!=null) setValue(i.intValue(), value);  
    }
    
    public void setValue(int index, Object value)
    {
      results.set(index, value);  
    }
    
    ////////////////////////////////////////////////////
    // Build a row from the feature values
    ////////////////////////////////////////////////////
    
    public Row getRow(RowMetadata rm)
     {
      // Each column is looked up by name in this feature: type index 9 columns get the object
      // itself, others get its string form, and names with no value leave the column unset.
      Row r=rm.createRow("");
      for(int i=0;i<rm.size();i++)
      {
        ColumnMetadata cm=rm.column(i);
        String name=cm.getName();
        Object value=getValue(name);
        if(value!=null)
          {
           if(cm.getType().getIndex()==9)
              r.column(i).setObject(value);
           else 
               r.column(i).setObject(value.toString());
          }
      }
      return r;
     }
    
   
    public RowMetadata getRowMetadata()
      {
      RowMetadata rm=new RowMetadata(0);
      Iterator iter=nameList.iterator();
      while(iter.hasNext())
       {
        ColumnMetadata cm=null;
        String n=(String)iter.next();
             
        // The column type follows the value: 9 for a JTS Geometry, 5 for anything else, including
        // text and a null FeatureId.
        boolean isGeometry=(getValue(n) instanceof Geometry);
        
        if(isGeometry) {
        	cm=new ColumnMetadata(n, 9);
        }
        else { 
        	cm=new ColumnMetadata(n, 5);
        }
        rm.add(cm); 
       }     
      return rm;
      }   
    }  
  }
