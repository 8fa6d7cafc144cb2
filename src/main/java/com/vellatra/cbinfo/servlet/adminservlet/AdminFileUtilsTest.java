/*
 * Checks AdminFileUtils.getParent on relative and rooted paths using slashes, backslashes or both.
 * Trailing separators of either kind are stripped first, a name without any separator has no
 * parent, and a path whose only separator is the leading one yields that separator.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import org.junit.Assert;
import org.junit.Test;

public class AdminFileUtilsTest{

	private void dotestGetParent(String str,String expected){
		assert str!=null;
		Assert.assertEquals(expected,AdminFileUtils.getParent(str));
	}
	
	@Test
	public void testGetParent(){
		dotestGetParent("",null);
		dotestGetParent("abc",null);
		dotestGetParent("/abc","/");
		dotestGetParent("\\abc","\\");
		dotestGetParent("abc/",null);
		dotestGetParent("abc////",null);
		dotestGetParent("abc\\",null);
		dotestGetParent("abc\\\\",null);
		dotestGetParent("abc/\\/",null);
		dotestGetParent("abc/def/","abc");
		dotestGetParent("/abc/def/","/abc");
		dotestGetParent("abc/def/ghi","abc/def");
		dotestGetParent("abc\\def/ghi","abc\\def");
		dotestGetParent("abc/def\\ghi","abc/def");
	}
	
}
