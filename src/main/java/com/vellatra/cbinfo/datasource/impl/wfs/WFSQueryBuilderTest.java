/*
 * Checks the query string that the builder's GET path produces when no bounding box is set, so the
 * filter alone is wrapped in an ogc:Filter element. Each case starts a fresh builder, sets the
 * service URL and filter, optionally passes override properties, and compares the whole URL with
 * an expected string.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class WFSQueryBuilderTest {

	/**
	 * Dotest
	 * @param wqb
	 * @param expected
	 */
	private void dotestWFSQueryBuilderTest(WFSQueryBuilder wqb,String expected ){
		// These Java asserts only run when assertions are enabled with -ea.
		assert( wqb != null);
		assert( expected != null);
		try {
			Assert.assertEquals( expected ,wqb.buildKVPUrl());
		}
		catch (Exception e){
			// Any exception thrown while building the URL fails the test.
			Assert.assertTrue(false);
		}
	}	
	
	
	@Test
	public void testWFSQueryBuilderTest(){

		WFSQueryBuilder wqb = new WFSQueryBuilder();	
		
		// Use defaults
		wqb.setServiceUrl("http://example.org/wfs");
		wqb.setFilter("OGCFILTER");
		dotestWFSQueryBuilderTest(wqb,
				"http://example.org/wfs?service=WFS&version=1.1.0&request=GetFeature&filter=<ogc%3AFilter>OGCFILTER<%2Fogc%3AFilter>"
				);

		// Now override the version
		wqb = new WFSQueryBuilder();	
		wqb.setServiceUrl("http://example.org/wfs");
		wqb.setFilter("OGCFILTER");
		Properties prop = new Properties();
		prop.setProperty("version", "3.2.1");
		// A "version" property suppresses the builder's own version=1.1.0. The property is then
		// appended after the filter part instead.
		wqb.setParameters(prop);
		dotestWFSQueryBuilderTest(wqb,
				"http://example.org/wfs?service=WFS&request=GetFeature&filter=<ogc%3AFilter>OGCFILTER<%2Fogc%3AFilter>&version=3.2.1"
				);		
		
		// Now override the version , service and srs + add some parameters
		wqb = new WFSQueryBuilder();	
		wqb.setServiceUrl("http://example.org/wfs");
		wqb.setFilter("OGCFILTER");
		prop = new Properties();
		prop.setProperty("service", "3.2.1");
		prop.setProperty("version", "4.3.2");
		prop.setProperty("srsname", "5.4.3");
		prop.setProperty("typename","6.5.4");
		prop.setProperty("maxfeatures","999");
		wqb.setParameters(prop);
		
		
		dotestWFSQueryBuilderTest(wqb,
				"http://example.org/wfs?request=GetFeature&filter=<ogc%3AFilter>OGCFILTER<%2Fogc%3AFilter>&service=3.2.1&version=4.3.2&maxfeatures=999&srsname=5.4.3&typename=6.5.4"
				);		
		
		// Capitalised version
		wqb = new WFSQueryBuilder();	
		wqb.setServiceUrl("http://example.org/wfs");
		wqb.setFilter("OGCFILTER");
		prop = new Properties();
		// The key lookup also tries the lowercase and uppercase forms of each name, so "VERSION"
		// still suppresses the default version. The key keeps its own case when it is appended.
		prop.setProperty("VERSION", "3.2.1");
		wqb.setParameters(prop);
		dotestWFSQueryBuilderTest(wqb,
				"http://example.org/wfs?service=WFS&request=GetFeature&filter=<ogc%3AFilter>OGCFILTER<%2Fogc%3AFilter>&VERSION=3.2.1"
				);			

		// URL with '?'
		wqb = new WFSQueryBuilder();	
		// Because the service URL already contains '?', the query is joined to it with '&'.
		wqb.setServiceUrl("http://example.org/wfs?db=jupiter");
		wqb.setFilter("OGCFILTER");
		prop = new Properties();
		prop.setProperty("VERSION", "3.2.1");
		wqb.setParameters(prop);
		dotestWFSQueryBuilderTest(wqb,
				"http://example.org/wfs?db=jupiter&service=WFS&request=GetFeature&filter=<ogc%3AFilter>OGCFILTER<%2Fogc%3AFilter>&VERSION=3.2.1"
				);	
		
	}
}
