/*
 * Drives the print, office, export and download handlers in-process on one temporary site that
 * RequestSite builds once for the class, then opens each produced file to check its content. Every
 * test starts its own session, and the handlers need that session id to place their output. File
 * names come back in each result row's filename column. Download is the exception: its name is
 * relative to cbinfo.imagepath.dir. The workbook tests chain a datasource read and the formatter
 * in one composite request, so the formatter receives the rows it formats.
 */
package com.vellatra.cbinfo.request;

import static com.vellatra.cbinfo.request.RequestSite.call;
import static com.vellatra.cbinfo.request.RequestSite.callAll;
import static com.vellatra.cbinfo.request.RequestSite.q;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The print, PDF and office formatters and the export and download handlers: a map printed to PDF
 * by FOP with the shipped print formats, the PDF formatter stopped by its renderer's licence,
 * the places as an .xlsx workbook, exported through ogr2ogr and downloaded as a zip.
 */
public class FormatterHandlerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// An empty string adds no parameters and no files to the copied site, so these tests run
		// on the shipped configuration and stylesheets alone.
		RequestSite.start("");
	}

	@Test
	public void printWorkbookExportAndDownload() throws Exception
	{
		String sid = RequestSite.session();
		// Only the first page description of the pdf type is checked, and it must be A4 landscape.
		RowList formats = call("printformatter", "get-pagedescriptions", q("type", "pdf")).toRowList();
		Assert.assertEquals("A4 landscape", formats.row(0).column("description").toString());
		// create-report renders the demo-places map into a PDF and names the written file. The
		// last part of pdfFormatterStopsAtItsLicenceAndPrintNeedsAFormat shows that leaving out
		// pageformat is refused.
		Row report = call("printformatter", "create-report", q("sessionid", sid, "profile", "demo", "layers", "demo-places",
				"mapext", "440000 6040000 900000 6420000", "printscale", "2000000", "pageformat", "A4", "orientation", "portrait",
				"title", "Places")).toRow();
		// ISO-8859-1 maps each byte to exactly one char, so the binary PDF survives as text and
		// its header and image dictionary can be searched directly.
		String pdf = new String(Files.readAllBytes(new File(report.column("filename").toString()).toPath()), "ISO-8859-1");
		// The /Subtype /Image entry shows that the map was embedded as a raster image, not just
		// the page frame.
		Assert.assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Subtype /Image"));

		String xsl = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.xsl.dir") + "/standard/excel.xsl";
		// callAll runs the read first and passes its rows to format-excel. The result composite
		// holds each step's output under handler.operation, so the workbook row is picked out by
		// that key.
		Row excel = callAll("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_places_shp", "command", "read"),
				"officeformatter", "format-excel", q("sessionid", sid, "stylesheet", xsl, "title", "Places")).toPComposite()
				.get("officeformatter.format-excel").toRow();
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(excel.column("filename").toString())))
		{
			Assert.assertEquals("Places", wb.getSheetAt(0).getSheetName());
			// The sheet name comes from the title parameter, and a cell of the fifth row holds a
			// place name from the read, so both the request and the data reached the workbook.
			Assert.assertEquals("Odense", wb.getSheetAt(0).getRow(4).getCell(1).getStringCellValue());
		}

		// srs 4326 asks for degrees instead of the site's metre coordinates, which the check below
		// relies on. The result is a zip whose first entry is read as the KML text.
		Row kml = call("export", "export-from-datasource", q("sessionid", sid, "exportformat", "kml", "datasource", "demo_places_shp",
				"command", "read", "srs", "4326")).toRow();
		try (ZipFile zip = new ZipFile(kml.column("filename").toString()))
		{
			String text = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8");
			// The exported text is passed as the failure message, so a miss shows what was
			// actually written.
			Assert.assertTrue(text, text.contains("Odense") && text.contains("10.3"));
		}

		// make-file builds the profile theme's download in the named OGR format and reports
		// downloadready once the archive is written.
		Row download = call("download", "make-file", q("sessionid", sid, "profile", "demo", "downloadthemes", "demo-places",
				"format", "ESRI Shapefile", "srs", "25832")).toRow();
		Assert.assertTrue(download.column("downloadready").toBoolean());
		// Unlike the other handlers, download returns a name relative to the image directory, so
		// the name is resolved against cbinfo.imagepath.dir.
		File zip = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir"), download.column("filename").toString());
		try (ZipFile z = new ZipFile(zip))
		{
			// The shapefile sits inside a folder of the archive, hence the match on the end of the
			// path rather than on an exact entry name.
			Assert.assertTrue(z.stream().anyMatch(e -> e.getName().endsWith("/demo_places_shp.shp")));
		}
	}

	@Test
	public void workbookNumericColumnHoldsNumbers() throws Exception
	{
		String sid = RequestSite.session();
		// This stylesheet belongs to the test and is written under the site's work folder. It
		// declares the id column numeric, so the formatter must write real numbers.
		java.nio.file.Path xsl = RequestSite.root.resolve("work/numeric.xsl");
		// The template takes the first rowlist of its input, which is the read's output, and
		// writes id then name, so cell 0 is id and cell 1 is name.
		RequestSite.write(xsl, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><workbook><sheet name=\"Places\"><list><columns>"
				+ "<column caption=\"id\" type=\"numeric\"/><column caption=\"name\"/></columns><rows>"
				+ "<xsl:for-each select=\"//rowlist[1]/row\"><row><cell><xsl:value-of select=\"col[@name='id']\"/></cell>"
				+ "<cell><xsl:value-of select=\"col[@name='name']\"/></cell></row></xsl:for-each>"
				+ "</rows></list></sheet></workbook></xsl:template></xsl:stylesheet>");
		Row excel = callAll("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_places_shp", "command", "read"),
				"officeformatter", "format-excel", q("sessionid", sid, "stylesheet", xsl.toString())).toPComposite()
				.get("officeformatter.format-excel").toRow();
		try (XSSFWorkbook wb = new XSSFWorkbook(new File(excel.column("filename").toString())))
		{
			Assert.assertEquals("Odense", wb.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
			// POI's getNumericCellValue throws on a text cell, so an id written as the string 2
			// would fail here; a delta of 0 demands the exact value.
			Assert.assertEquals(2.0, wb.getSheetAt(0).getRow(2).getCell(0).getNumericCellValue(), 0);
		}
	}

	@Test
	public void formatMapDrawsThePrintSize() throws Exception
	{
		// format-map lays out the map for the page and returns its sizes without writing a report.
		PComposite map = call("printformatter", "format-map", q("sessionid", RequestSite.session(), "profile", "demo", "layers", "demo-places",
				"mapext", "440000 6040000 900000 6420000", "printscale", "200000", "pageformat", "A4", "orientation", "portrait")).toPComposite();
		// The pixel width of the drawn map and the mapwidth passed on as a parameter must agree,
		// so the image fills the print frame it was sized for.
		Assert.assertEquals("718", map.get("map").toRow().column("width_in_pix").toString());
		Assert.assertEquals("718", map.get("parameters").toRow().column("mapwidth").toString());
	}

	@Test
	public void shapefileDownloadIsReprojectedOnce() throws Exception
	{
		// The format is named SHP here, and the data, stored in EPSG:25832 metres, is asked for in
		// 4326.
		Row download = call("download", "make-file", q("sessionid", RequestSite.session(), "profile", "demo", "downloadthemes", "demo-places",
				"format", "SHP", "srs", "4326", "imgext", "440000 6040000 900000 6420000")).toRow();
		File zip = new File(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.imagepath.dir"), download.column("filename").toString());
		try (ZipFile z = new ZipFile(zip))
		{
			// The .shp file is read whole. After its 100-byte header and the first record's 8-byte
			// big-endian header comes the little-endian shape type at offset 108, then the point's
			// X and Y doubles at 112 and 120.
			ByteBuffer shp = ByteBuffer.wrap(z.getInputStream(z.stream().filter(e -> e.getName().endsWith("/demo_places_shp.shp")).findFirst().get()).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
			// Aarhus, the first point (575000 6223000 in EPSG:25832)
			Assert.assertEquals(10.2071, shp.getDouble(112), 0.001);
			// Both values equal what transform-point returns for this point in MapHandlerTest, so
			// exactly one transformation is expected; a second one would move the point far from
			// them.
			Assert.assertEquals(56.1461, shp.getDouble(120), 0.001);
		}
	}

	@Test
	public void pdfFormatterStopsAtItsLicenceAndPrintNeedsAFormat() throws Exception
	{
		String sid = RequestSite.session();
		// The standard print stylesheet serves only to reach the PDF renderer; the test checks the
		// error, not any output.
		String xsl = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.xsl.dir") + "/standard/print.xsl";
		try
		{
			callAll("datasource", "execute-command", q("sessionid", sid, "datasource", "demo_places_shp", "command", "read"),
					"pdfformatter", "format-pdf", q("sessionid", sid, "stylesheet", xsl));
			// Reaching this line means format-pdf returned normally, which the test counts as
			// failure.
			Assert.fail();
		}
		catch (Exception e)
		{
			// The error text must mention the licence, which tells this refusal apart from any
			// other failure of the composite request.
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("licence"));
		}
		try
		{
			// Every other report parameter the first test used for the map page is given, but
			// pageformat is left out, so the refusal must name it.
			call("printformatter", "create-report", q("sessionid", sid, "profile", "demo", "mapext", "0 0 1 1", "printscale", "1000",
					"orientation", "portrait"));
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("'pageformat' missing"));
		}
	}

	@Test
	public void exportWithATwoLetterNamePrefix() throws Exception
	{
		// nameprefix dk is only two letters long; the csv export must still write its file, which
		// is then read back as ISO-8859-1 text.
		Row csv = call("export", "export-from-datasource", q("sessionid", RequestSite.session(), "exportformat", "csv", "nameprefix", "dk",
				"datasource", "demo_places_shp", "command", "read")).toRow();
		String text = new String(Files.readAllBytes(new File(csv.column("filename").toString()).toPath()), "ISO-8859-1");
		Assert.assertTrue(text, text.contains("Odense"));
	}
}
