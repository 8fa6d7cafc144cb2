/*
 * Keeps the table of functions an expression can call. Instances sit in a fixed 500-slot array,
 * and a Hashtable maps each upper-cased name to its slot, so lookups ignore case. The constructor
 * fills the table with the built-in functions. More can be added by instance, or by name, in which
 * case a class is loaded from the configured package prefixes and instantiated. Registering a name
 * already present replaces the instance in its existing slot rather than taking a new one.
 */
package com.vellatra.jdaf.expression;

import com.vellatra.jdaf.expression.functions.Backslash;
import com.vellatra.jdaf.expression.functions.Base32Decode;
import com.vellatra.jdaf.expression.functions.Base32Encode;
import com.vellatra.jdaf.expression.functions.Base64Decode;
import com.vellatra.jdaf.expression.functions.Base64Encode;
import com.vellatra.jdaf.expression.functions.ContainsOneOf;
import com.vellatra.jdaf.expression.functions.DoubleQ;
import com.vellatra.jdaf.expression.functions.EqualsIgnoreCase;
import com.vellatra.jdaf.expression.functions.ErrorFunction;
import com.vellatra.jdaf.expression.functions.Escape;
import com.vellatra.jdaf.expression.functions.FormatDecimal;
import com.vellatra.jdaf.expression.functions.FunctionInterface;
import com.vellatra.jdaf.expression.functions.GeometryType;
import com.vellatra.jdaf.expression.functions.InList;
import com.vellatra.jdaf.expression.functions.InSequence;
import com.vellatra.jdaf.expression.functions.Index;
import com.vellatra.jdaf.expression.functions.IsDefined;
import com.vellatra.jdaf.expression.functions.IsDefinedAndEquals;
import com.vellatra.jdaf.expression.functions.IsDefinedAndFalse;
import com.vellatra.jdaf.expression.functions.IsDefinedAndTrue;
import com.vellatra.jdaf.expression.functions.IsNull;
import com.vellatra.jdaf.expression.functions.IsNullOrEmpty;
import com.vellatra.jdaf.expression.functions.IsNumber;
import com.vellatra.jdaf.expression.functions.LPad;
import com.vellatra.jdaf.expression.functions.LastIndex;
import com.vellatra.jdaf.expression.functions.Length;
import com.vellatra.jdaf.expression.functions.ListValue;
import com.vellatra.jdaf.expression.functions.LookUp;
import com.vellatra.jdaf.expression.functions.Lower;
import com.vellatra.jdaf.expression.functions.NatOrder;
import com.vellatra.jdaf.expression.functions.OutsideRangeValue;
import com.vellatra.jdaf.expression.functions.Regex;
import com.vellatra.jdaf.expression.functions.Replace;
import com.vellatra.jdaf.expression.functions.Reverse;
import com.vellatra.jdaf.expression.functions.RowNum;
import com.vellatra.jdaf.expression.functions.SingleQ;
import com.vellatra.jdaf.expression.functions.Split;
import com.vellatra.jdaf.expression.functions.SqlQuote;
import com.vellatra.jdaf.expression.functions.SqlQuotePart;
import com.vellatra.jdaf.expression.functions.SubStr;
import com.vellatra.jdaf.expression.functions.ToBoolean;
import com.vellatra.jdaf.expression.functions.ToNumber;
import com.vellatra.jdaf.expression.functions.ToObjectId;
import com.vellatra.jdaf.expression.functions.ToString;
import com.vellatra.jdaf.expression.functions.Trim;
import com.vellatra.jdaf.expression.functions.Upper;
import com.vellatra.jdaf.expression.functions.XPath;
import com.vellatra.jdaf.expression.functions.XPathCount;
import com.vellatra.jdaf.expression.functions.XPathValue;
import com.vellatra.jdaf.expression.functions.geometry.BboxPolygon;
import com.vellatra.jdaf.expression.functions.geometry.Boundary;
import com.vellatra.jdaf.expression.functions.geometry.Buffer;
import com.vellatra.jdaf.expression.functions.geometry.CIP;
import com.vellatra.jdaf.expression.functions.geometry.Centroid;
import com.vellatra.jdaf.expression.functions.geometry.CommonInteriorPoint;
import com.vellatra.jdaf.expression.functions.geometry.ConcaveHullFunction;
import com.vellatra.jdaf.expression.functions.geometry.Contains;
import com.vellatra.jdaf.expression.functions.geometry.ConvexHullFunction;
import com.vellatra.jdaf.expression.functions.geometry.CoordX;
import com.vellatra.jdaf.expression.functions.geometry.CoordY;
import com.vellatra.jdaf.expression.functions.geometry.Crosses;
import com.vellatra.jdaf.expression.functions.geometry.Difference;
import com.vellatra.jdaf.expression.functions.geometry.Disjoint;
import com.vellatra.jdaf.expression.functions.geometry.Distance;
import com.vellatra.jdaf.expression.functions.geometry.Equals;
import com.vellatra.jdaf.expression.functions.geometry.GeoJsonToGeometry;
import com.vellatra.jdaf.expression.functions.geometry.GeometryArea;
import com.vellatra.jdaf.expression.functions.geometry.GeometryError;
import com.vellatra.jdaf.expression.functions.geometry.GeometryErrorPosition;
import com.vellatra.jdaf.expression.functions.geometry.GeometryLength;
import com.vellatra.jdaf.expression.functions.geometry.GeometryN;
import com.vellatra.jdaf.expression.functions.geometry.GeometrySplit;
import com.vellatra.jdaf.expression.functions.geometry.Intersection;
import com.vellatra.jdaf.expression.functions.geometry.Intersects;
import com.vellatra.jdaf.expression.functions.geometry.IsEmpty;
import com.vellatra.jdaf.expression.functions.geometry.IsLine;
import com.vellatra.jdaf.expression.functions.geometry.IsPoint;
import com.vellatra.jdaf.expression.functions.geometry.IsPolygon;
import com.vellatra.jdaf.expression.functions.geometry.IsValid;
import com.vellatra.jdaf.expression.functions.geometry.IsWithinDistance;
import com.vellatra.jdaf.expression.functions.geometry.NumGeometries;
import com.vellatra.jdaf.expression.functions.geometry.NumPoints;
import com.vellatra.jdaf.expression.functions.geometry.Overlaps;
import com.vellatra.jdaf.expression.functions.geometry.PolygonBoundary;
import com.vellatra.jdaf.expression.functions.geometry.PolygonOverlap;
import com.vellatra.jdaf.expression.functions.geometry.PolygonOverlapInPct;
import com.vellatra.jdaf.expression.functions.geometry.PolygonSplit;
import com.vellatra.jdaf.expression.functions.geometry.Relate;
import com.vellatra.jdaf.expression.functions.geometry.Rotate;
import com.vellatra.jdaf.expression.functions.geometry.Scale;
import com.vellatra.jdaf.expression.functions.geometry.Simplify;
import com.vellatra.jdaf.expression.functions.geometry.SimplifyPreserve;
import com.vellatra.jdaf.expression.functions.geometry.SymDifference;
import com.vellatra.jdaf.expression.functions.geometry.ToGML;
import com.vellatra.jdaf.expression.functions.geometry.ToGeometry;
import com.vellatra.jdaf.expression.functions.geometry.Touches;
import com.vellatra.jdaf.expression.functions.geometry.Translate;
import com.vellatra.jdaf.expression.functions.geometry.Union;
import com.vellatra.jdaf.expression.functions.geometry.Within;
import com.vellatra.jdaf.expression.functions.geometry.XMax;
import com.vellatra.jdaf.expression.functions.geometry.XMin;
import com.vellatra.jdaf.expression.functions.geometry.YMax;
import com.vellatra.jdaf.expression.functions.geometry.YMin;
import com.vellatra.jdaf.expression.functions.math.Abs;
import com.vellatra.jdaf.expression.functions.math.Acos;
import com.vellatra.jdaf.expression.functions.math.Asin;
import com.vellatra.jdaf.expression.functions.math.Atan;
import com.vellatra.jdaf.expression.functions.math.Ceil;
import com.vellatra.jdaf.expression.functions.math.Cos;
import com.vellatra.jdaf.expression.functions.math.E;
import com.vellatra.jdaf.expression.functions.math.Floor;
import com.vellatra.jdaf.expression.functions.math.Log;
import com.vellatra.jdaf.expression.functions.math.Log10;
import com.vellatra.jdaf.expression.functions.math.Max;
import com.vellatra.jdaf.expression.functions.math.Min;
import com.vellatra.jdaf.expression.functions.math.Pi;
import com.vellatra.jdaf.expression.functions.math.Pow;
import com.vellatra.jdaf.expression.functions.math.Random;
import com.vellatra.jdaf.expression.functions.math.Round;
import com.vellatra.jdaf.expression.functions.math.Sin;
import com.vellatra.jdaf.expression.functions.math.Sqrt;
import com.vellatra.jdaf.expression.functions.math.Tan;
import com.vellatra.jdaf.expression.functions.math.ToDegrees;
import com.vellatra.jdaf.expression.functions.math.ToRadians;
import com.vellatra.jdaf.expression.functions.timestamp.DayInMonth;
import com.vellatra.jdaf.expression.functions.timestamp.FormatTimestampLocal;
import com.vellatra.jdaf.expression.functions.timestamp.FormatTimestampUTC;
import com.vellatra.jdaf.expression.functions.timestamp.Hour;
import com.vellatra.jdaf.expression.functions.timestamp.Minute;
import com.vellatra.jdaf.expression.functions.timestamp.Month;
import com.vellatra.jdaf.expression.functions.timestamp.Second;
import com.vellatra.jdaf.expression.functions.timestamp.SystemTime;
import com.vellatra.jdaf.expression.functions.timestamp.TimestampFunction;
import com.vellatra.jdaf.expression.functions.timestamp.TimestampLocal;
import com.vellatra.jdaf.expression.functions.timestamp.TimestampUTC;
import com.vellatra.jdaf.expression.functions.timestamp.ToDate;
import com.vellatra.jdaf.expression.functions.timestamp.ToTimestamp;
import com.vellatra.jdaf.expression.functions.timestamp.ToTimestampLocal;
import com.vellatra.jdaf.expression.functions.timestamp.ToTimestampUTC;
import com.vellatra.jdaf.expression.functions.timestamp.Year;
import com.vellatra.jdaf.log.server.JdafLogger;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance owns its own table; Expression shares one only through its static setter.
 */
public class FunctionManager
{
    private static final JdafLogger logger= new JdafLogger( FunctionManager.class);

    /**
     * Slot i holds the function whose upper-cased name maps to i in hash; slots at or above
     * funcVecSize stay null.
     */
    protected FunctionInterface[] funcVec= new FunctionInterface[500];
    /**
     * Trimmed, lower-cased prefixes tried in order by register(String); null until
     * setFunctionPackages is called with non-null input.
     */
    protected String[] functionPackages= null;
    /**
     * Keys are upper-cased names and values are Integer slots into funcVec; its size equals
     * funcVecSize.
     */
    protected Hashtable hash= new Hashtable( 500);
    /**
     * Next free slot and count of distinct names; it only grows.
     */
    protected int funcVecSize= 0;
    
    public FunctionManager()
        throws ExprException
    {

        // Every slot starts null, which lets getFunction answer null for indices not yet used.
        for( int i= 0; i < funcVec.length; i++)
        {
        	funcVec[i]= null;	
        }

        // Slots follow call order: the first registration takes slot 0 and each later new name
        // takes the next slot, so reordering these calls changes the indices handed out. An
        // ExprException for a full table propagates out of the constructor.
        register( new Index());
        register( new LastIndex());
        register( new Reverse());
        register( new InSequence());

        register( new Length());
        register( new Lower());
        register( new EqualsIgnoreCase());
        register( new NatOrder());
        register( new SubStr());
        register( new Replace());
        register( new SqlQuote());
        register( new SqlQuotePart());
        register( new ToObjectId());
        register( new Trim());  
        register( new Upper());
        register( new LPad());
        register( new ContainsOneOf());
        
        register( new ToNumber());
        register( new ToString());
        register( new ToBoolean());
        register( new IsNull());
        register( new IsNullOrEmpty());
        register( new OutsideRangeValue());
        register( new FormatDecimal());
        
        register( new IsDefined());
        register( new IsDefinedAndTrue());
        register( new IsDefinedAndFalse());
        register( new IsDefinedAndEquals());
        register( new LookUp());

        register( new InList());
        register( new ListValue());
        register( new GeometryType());
        register( new IsPolygon());
        register( new IsPoint());
        register( new IsLine());
        register( new XPath());
        register( new XPathValue());
        register( new XPathCount());
        
        register( new Escape());
        register( new Backslash());
        register( new Regex());
        register( new Base64Encode());
        register( new Base64Decode());
        register( new Base32Encode());
        register( new Base32Decode());
        
        register( new SystemTime());

        register( new ToDate());
        register( new Year());
        register( new Month());
        register( new DayInMonth());
        register( new Hour());
        register( new Minute());
        register( new Second());
        
        register( new TimestampFunction());
        register( new TimestampLocal());
        register( new TimestampUTC());
        
        register( new ToTimestamp());
        register( new ToTimestampLocal());
        register( new ToTimestampUTC());
        
        register( new FormatTimestampLocal());
        register( new FormatTimestampUTC());
        
        register( new ToGeometry());


        register( new CommonInteriorPoint());
        register( new CIP());
        register( new Contains());
        register( new Crosses());
        register( new Disjoint());
        register( new Intersects());
        register( new IsWithinDistance());
        register( new Overlaps());
        register( new Relate());
        register( new Touches());
        register( new Within()); 
        register( new Equals());
        register( new Intersection());
        register( new Difference());
        register( new SymDifference());
        register( new Union());
        register( new IsValid());
        register( new IsEmpty());
        register( new Buffer());
        register( new Centroid());
        register( new GeometryLength());
        register( new GeometryArea());
        register( new GeometryError());
        register( new GeometryErrorPosition());
        register( new GeometrySplit());
        register( new Distance());
        register( new PolygonOverlapInPct());
        register( new PolygonOverlap());
        register( new Simplify());
        register( new SimplifyPreserve());
        register( new NumPoints());
        register( new CoordX());
        register( new CoordY());
        register( new PolygonSplit());

        register( new NumGeometries());         // How many geometries in a collection ?
        register( new GeometryN());
        register( new GeoJsonToGeometry());
        
        register( new XMin());
        register( new XMax());
        register( new YMin());
        register( new YMax());
        
        register( new RowNum());
        register( new ErrorFunction());
        register( new Abs());
        register( new Cos());
        register( new E());
        register( new Log());
        register( new Log10());
        register( new Max());
        register( new Min());
        register( new Pow());
        register( new Pi());
        register( new Sin());
        register( new Sqrt());
        register( new Tan());
        register( new Round());
        register( new Ceil());
        register( new Floor());
        register( new Asin());
        register( new Acos());
        register( new Atan());
        register( new Random());
        register( new Asin());
        register( new ToDegrees());
        register( new ToRadians());
        register( new ConcaveHullFunction());
        register( new ConvexHullFunction());
        register( new Boundary());
        register( new PolygonBoundary());
        register( new IsNumber());
        register( new SingleQ());
        register( new DoubleQ());
        register( new ToGML()); 
        register( new BboxPolygon());
        
        register( new Split());
        
        register( new Translate());
        register( new Scale());
        register( new Rotate());
    }
    
    /**
     * Splits a semicolon-separated list, e.g. "a.b;c.d" gives prefixes "a.b" and "c.d";
     * StringTokenizer skips empty pieces, so "a.b;;c.d" gives the same two.
     */
    public void setFunctionPackages( final String packages)
    {
        if( packages == null) return;
        
        final Vector v= new Vector();
        final StringTokenizer st= new StringTokenizer( packages, ";");
        while( st.hasMoreTokens())
        {
            final String s= st.nextToken();
            v.add( s);
        }
        // Delegates through the Vector and then the String[] overload, so all three forms end in
        // the same copying.
        setFunctionPackages( v);
    }
    
    /**
     * Each element is cast to String, so a non-String element throws ClassCastException.
     */
    public void setFunctionPackages( final Vector packages)
    {
        if( packages == null) return;
        
        // The copy is sized from the Vector, so an empty Vector yields an empty prefix array
        // rather than null, and register(String) then tries nothing.
        final String[] p= new String[ packages.size()];
        for( int i= 0; i < packages.size(); i++)
        {
            p[ i]= ( String)packages.get( i);
        }
        setFunctionPackages( p);
    }
    
    /**
     * Replaces any previous prefixes entirely; null input leaves them unchanged.
     */
    public void setFunctionPackages( final String[] packages)
    {
        if( packages == null) return;
        
        // The length matches the input, null entries included.
        this.functionPackages= new String[ packages.length];
        for( int i= 0; ( functionPackages != null) && ( i < functionPackages.length); i++)
        {
            // A null entry stays null in the copy, and register(String) then tries the bare name
            // for that entry.
            if( packages[ i] == null) continue;
            
            // Prefixes are lower-cased, so " My.Funcs " becomes "my.funcs" and classes are
            // searched under that lower-case package.
            functionPackages[ i]= packages[ i].trim().toLowerCase();
        }
    }
    
    /**
     * Returns the slot of an already known name without loading anything. Otherwise it tries each
     * prefix with up to three spellings and registers the first class that loads, instantiates and
     * casts to FunctionInterface. Failures are logged and the next candidate is tried; -1 means
     * none worked or no prefixes are set.
     */
    public int register( final String functionName) 
    {
        int idx= getFunctionIndex( functionName);
        if( idx > -1) return idx;
        // With functionPackages null the loop does not run, so an unknown name yields -1.
        for( int i= 0; ( functionPackages != null) && ( i < functionPackages.length); i++)
        {
            String p= functionPackages[ i];
            // A name containing a dot is taken as fully qualified and used without the prefix; the
            // same happens for a null prefix.
            if( ( p != null)
            &   ( functionName.indexOf( '.') <= -1))
            {
                p += ".";
            }
            else
            {
                p= "";
            }
            
            // For prefix "my.funcs" and name "toUpper" the candidates are "my.funcs.toUpper",
            // "my.funcs.toupper" and "my.funcs.Toupper". An empty name makes substring throw
            // StringIndexOutOfBoundsException here, outside the try.
            final String[] fn= new String[]{ p + functionName,
                                             p + functionName.toLowerCase(),
                                             p + functionName.substring( 0,1).toUpperCase() + functionName.substring(1).toLowerCase()};
            for( int h= 0; h < fn.length; h++)
            {
                try
                {
                    Class funcClass= null;
                    // Stays true when the system class loader fails, which switches to
                    // Class.forName below.
                    boolean error= true;
                    // try the system class loader first, fall back to Class.forName
                    try
                    {
                        // Tried first; a failure here is only logged before the retry below.
                        final ClassLoader loader= ClassLoader.getSystemClassLoader();
                        funcClass= loader.loadClass( fn[ h]);
                        
                        error= false;
                    }
                    catch( final Exception ex)
                    {
                        // Load failures from the system loader are logged even when the
                        // Class.forName fallback then succeeds.
                        logger.error( ex);
                    }
                    catch( final Error er)
                    {

                        logger.error( er);
                    }
                    
                    // If Class.forName also fails, its exception goes to the outer catch and the
                    // next spelling is tried.
                    if( error)  funcClass= Class.forName( fn[ h]);
                    // A class that does not implement FunctionInterface fails this cast with
                    // ClassCastException, which the outer catch logs like a load failure.
                    final FunctionInterface func= ( FunctionInterface)funcClass.newInstance(); 
                    // Registration is by the instance's getName, not by the spelling that loaded
                    // it, so the returned slot is keyed by that name.
                    idx= register( func);
                    
                    // Logs the spelling that loaded; returning here means later prefixes and
                    // spellings are not tried.
                    logger.info( "Registering function: " + fn[ h]);
                    return idx;
                }
                catch( final Exception ex)
                {
                    // Any Exception from loading, instantiation, the cast or registration ends up
                    // here, and the loop moves on to the next candidate.
                    logger.error( ex);
                }
                catch( final Error er)
                {
                    logger.error( er);
                }
            }
        }
        return -1;
    }

    /**
     * A name already present, ignoring case, keeps its slot and the new instance replaces the old
     * one there; otherwise the instance takes slot funcVecSize. With 500 distinct names
     * registered, a new name throws the ExprException from initException.
     */
    public int register( final FunctionInterface func) 
        throws ExprException
    {
        if( getFunctionIndex( func.getName()) > -1)
        {
            final int i= getFunctionIndex( func.getName());
            // Replacement touches neither hash nor funcVecSize, since the name already maps to
            // this slot.
            funcVec[ i]= func;
            return i;
        }
        else if( funcVecSize >= funcVec.length)
        {
            throw initException( "Limit of functions (max=" + funcVec.length + ") exceeded");
        }
        funcVec[ funcVecSize]= func;
        // The key is upper-cased to match getFunctionIndex, e.g. a function named "SubStr" is
        // stored as "SUBSTR", so "substr" finds it.
        hash.put( func.getName().toUpperCase(), new Integer( funcVecSize));
        
        funcVecSize++;
        
        // Returns the slot just filled; the first registration on an empty table returns 0.
        return funcVecSize-1;
    }
    
    /**
     * An unknown name gives index -1, which getFunction(int) turns into null.
     */
    public FunctionInterface getFunction( final String functionName)
    {
        final int functionIndex= getFunctionIndex( functionName);
        return getFunction( functionIndex);
    }
    
    public FunctionInterface getFunction( final int functionIndex)
    {
        // Indices below funcVecSize return the function, unused slots up to 499 return null, and
        // negatives or 500 and above return null through this check.
        if( ( funcVec == null)
        ||  functionIndex <= -1
        ||  functionIndex >= funcVec.length ) return null;
            
        return funcVec[ functionIndex];
    }
    
    /**
     * Case-insensitive because the name is upper-cased before lookup; a null name throws
     * NullPointerException from toUpperCase.
     */
    public int getFunctionIndex( final String functionName)
    {
        final Integer obj= ( Integer)hash.get( functionName.toUpperCase());
        if( obj == null) return -1;
        return obj.intValue();
    }

    /**
     * Protected so a subclass can change the exception built; register(FunctionInterface) throws
     * what this returns when the table is full.
     */
    protected ExprException initException( final String msg)
    {
        return new ExprException( 1, msg);
    }
    /**
     * Counterpart for evaluation failures, which subclasses can likewise override.
     */
    protected ExprException evaluationException( final String msg)
    {
       return new ExprException( 3, msg);
    }
}
