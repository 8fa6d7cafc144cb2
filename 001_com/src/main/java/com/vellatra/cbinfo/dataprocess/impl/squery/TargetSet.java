/*
 * Loads a group of target Inputs and shared limits from XML. A non-empty name selects a targetset
 * element anywhere in the document by XPath; without a name, the given node itself is read. Flags,
 * result limits, extent and extent buffer come from attributes. The flags, extent and buffer go to
 * every target through Input.create. Targets without a coordinate system get the cbinfo.data.srs
 * parameter. remove releases the targets, and the same object's getCount then reports 0.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TargetSet {
    
    private static final String MAXRESULT = "maxresult";
    private static final String MINRESULT = "minresult";
    private static final String TARGET = "target";
    private static final String EXCEPTIONONMAXRESULT = "exceptiononmaxresult";
    private static final String EXCEPTIONONERROR = "exceptiononerror";
    private static final String VALIDATETARGET = "validatetarget";
    private static final String EXTENT="extent";
    private static final String EXTENTBUFFER="extentbuffer";
    
    private Input[] targets=null;
    private String targetSetName="";
    private String targetSetFilename=null;
    
    /**
     * Nothing in this class changes this flag, so remove always calls remove on each target.
     */
    private boolean targetOwner=true;
    private boolean exceptionOnMaxResult=false;
    private boolean exceptionOnError=false;
    private boolean validateTarget=false;
    private String extent=null;
    private double extentBuffer=0;
    /**
     * A value of -1 means the attribute was missing or empty; only the accessors expose these
     * limits.
     */
    private int maxResult=-1;
    private int minResult=-1;
    
    public String getTargetSetName() {
        return targetSetName;
    }
    public TargetSet(String targetSetFilename,String targetSetName,Node xmlConfig) throws Exception{
        NodeList nl=null;
        this.targetSetFilename=targetSetFilename;

        Node targetSetConfig=null;

        // A blank or whitespace-only name falls back to the node passed in. A named lookup skips
        // targetset elements whose parent is a spatialquery element, and the name is pasted into
        // the XPath text as given.
        if (targetSetName!=null&&!targetSetName.trim().equals("")) {
            // We have a named target set
            this.targetSetName=targetSetName;
            // find target set
            targetSetConfig=XMLTools2.getNode(xmlConfig,"//targetset[@name='"+this.targetSetName+"' and name(..)!='spatialquery']");
        }else {
            // No target set name. Assume we have a target set default section
            targetSetConfig=xmlConfig;
        }
        nl=XMLTools2.getNodeList(targetSetConfig,TARGET);
        // A set without any target element is rejected, so a successfully built set always holds
        // at least one Input.
        if (nl==null||nl.getLength()<=0) {
            throw new Exception("No targets");
        }

        // These three flags are not used by the set itself; they are handed to every target when
        // it is created below.
        exceptionOnError=StringUtil.isTrue(XMLTools2.getAttribute(targetSetConfig,EXCEPTIONONERROR));
        exceptionOnMaxResult=StringUtil.isTrue(XMLTools2.getAttribute(targetSetConfig,EXCEPTIONONMAXRESULT));
        validateTarget=StringUtil.isTrue(XMLTools2.getAttribute(targetSetConfig,VALIDATETARGET));

        String maxResultStr=XMLTools2.getAttribute(targetSetConfig,MAXRESULT);

        // parseInt gets the raw attribute, so "50" sets 50, while a non-numeric value throws and
        // aborts the whole set.
        if (maxResultStr!=null&&!maxResultStr.equals("")) {
            this.maxResult=Integer.parseInt(maxResultStr);
        }

        String minResultStr=XMLTools2.getAttribute(targetSetConfig,MINRESULT);
        if (minResultStr!=null&&!minResultStr.equals("")) {
            this.minResult=Integer.parseInt(minResultStr);
        }

        extent=XMLTools2.getAttribute(targetSetConfig,EXTENT);
        // An empty extent attribute is normalised to null, so targets see either null or real
        // text.
        if (extent!=null&&extent.equals("")) {
            extent=null;
        }

        String extentBufferStr=XMLTools2.getAttribute(targetSetConfig,EXTENTBUFFER);
        if ( extentBufferStr!=null&&!extentBufferStr.equals("")) {
            // The value is parsed as a double: "25" becomes 25.0 and "2.5" stays 2.5.
            extentBuffer=Double.parseDouble(extentBufferStr);
        }

        targets=new Input[nl.getLength()];
        for (int i=0; i<nl.getLength(); i++) {
            Node n=nl.item(i);
            try {
                //  Load targets.
                targets[i]=Input.create(n,exceptionOnError,exceptionOnMaxResult,validateTarget,extent,extentBuffer);
                
                // Default input coordinate system is local, if it is not defined in the targetsets xml file.
                if (targets[i].getSrs()==null) {
                    // The local value of the global cbinfo.data.srs parameter fills in only when
                    // the target's own configuration gave no coordinate system.
                    targets[i].setSrs(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs"));
                }                
            } catch (Exception e) {
                // The target number is 1-based, so a failure in the third target element reports
                // "target no 3". The original stack trace is kept, and building stops at the first
                // bad target.
                Exception newE=new Exception("Error in targetset '"+this.targetSetName+"' target no "+(i+1)+". "+e.getMessage());
                newE.setStackTrace(e.getStackTrace());
                throw newE;
            }
        }
    }
    protected void finalize() throws Throwable{
        try{this.remove();}finally{super.finalize();}
    }
    /**
     * Returns 0 once remove has cleared the array.
     */
    public int getCount() {
        if (targets==null) {
            return 0;
        }
        return targets.length;
    }
    /**
     * Valid indices run from 0 to getCount()-1; after remove the array is null.
     */
    public Input getInput(int index) {
        return targets[index];
    }
    public void remove() throws Exception{
        // The null check inside the loop condition makes repeated calls, including the one from
        // finalize, do nothing.
        for (int i=0; targets!=null&&i<targets.length; i++) {
            if (targetOwner) {
                targets[i].remove();
            }
            targets[i]=null;
        }
        targets=null;
    }

    public String getTargetSetFilename() {
        return targetSetFilename;
    }

    public void setTargetSetFilename(String targetSetFilename) {
        this.targetSetFilename=targetSetFilename;
    }

    public int getMaxResult() {
        return maxResult;
    }

    public void setMaxResult(int maxResult) {
        this.maxResult=maxResult;
    }

    public int getMinResult() {
        return minResult;
    }

    public void setMinResult(int minResult) {
        this.minResult=minResult;
    }
    public String getExtent(){
        return this.extent;
    }
    public double getExtentBuffer(){
        return this.extentBuffer;
    }
}
