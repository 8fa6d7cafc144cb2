/*
 * Serves REST operations on user themes: creating, reading, updating and deleting rows of the
 * "userthemes.catalog" datasource, and building map-server Theme configurations from a user
 * datasource. Each public operation resolves the session from its id, opens a connection, reads
 * and access-checks the catalog row through UserdataHandler, and closes the connection in a
 * finally block. Theme objects are built by createTheme in style type 0 (one class), 1 (one class
 * per distinct value) or 2 (graded intervals), turned to XML by marshall and stored in the
 * "themexml" column; getUserTheme reads them back with unmarshall. After each commit the owning
 * user profile is marked for reload. The PlainJax instance and the Random used for colors are
 * static state shared by all calls.
 */
package com.vellatra.cbinfo.request.server.usertheme;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.usertheme.UserTheme.MapserverGeometryType;
import com.vellatra.cbinfo.request.server.userdata.DsColumnMetadata;
import com.vellatra.cbinfo.request.server.userdata.UploadUtils;
import com.vellatra.cbinfo.request.server.userdata.UserDataRestHandler;
import com.vellatra.cbinfo.request.server.userdata.UserdataHandler;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.user.UserProfile;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.tormeria.lib.util.XMLUtils;
import com.tormeria.spatialmap.rest.exception.SpmBadRequestException;
import com.tormeria.spatialserver.core.config.elements.theme.ClientLayer;
import com.tormeria.spatialserver.core.config.elements.theme.Layer;
import com.tormeria.spatialserver.core.config.elements.theme.LayerClass;
import com.tormeria.spatialserver.core.config.elements.theme.LayerLabel;
import com.tormeria.spatialserver.core.config.elements.theme.LayerStyle;
import com.tormeria.spatialserver.core.config.elements.theme.Metadata;
import com.tormeria.spatialserver.core.config.elements.theme.Theme;
import com.tormeria.spatialserver.core.config.io.PlainJax;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import javax.xml.bind.JAXBException;

public class UserThemeRestHandler {

	/**
	 * Created on first use by marshall or unmarshall and reused by every later call.
	 */
	private static PlainJax plainJax;

	private static final JdafLogger logger = new JdafLogger(UserThemeRestHandler.class);

	/**
	 * Supplies random RGB components when createColors gets neither a start nor an end color, and
	 * when createStyle gets a null color.
	 */
	private static Random random = new Random();

	/**
	 * Guards id generation together with the insert in createUserTheme, so two concurrent
	 * creations cannot both be handed the same free id before either row exists.
	 */
	private static Object createLock = new Object();

	/**
	 * The class has only static members; the private constructor keeps it from being instantiated.
	 */
	private UserThemeRestHandler() {

	}

	// userthemes REST

	public static UserTheme createUserTheme(String themebaseid, String datasourceid, String themedisplayname, String description,
			Integer permissions, String sessionId) throws JAXBException, Exception {

		// Validates the datasource id and display name, rejects datasources of plain "geometry"
		// type, builds a style-type-0 theme and inserts it under a generated id; the returned
		// UserTheme echoes what was stored.
		logger.info("Creating usertheme");

		UserTheme userTheme = new UserTheme();

		Connection userthemesConnection = null;

		CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionId);
		if (datasourceid == null || datasourceid.equals("")) {
			throw new SpmBadRequestException("userthemes.badrequest.dsid_must_be_provided");
		}

		if (themedisplayname == null || themedisplayname.equals("")) {
			throw new SpmBadRequestException("userthemes.badrequest.displayname_must_be_provided");
		}

		// Backslashes become forward slashes, the same rewrite setUserTheme applies on update.
		if (description != null) {
			description = StringUtil.replaceAllIgnoreCase(description, "\\", "/");
		}

		try {
			userthemesConnection = session.getDatasourceManager().getEndpoint("userthemes").createConnection();
			String geometryType = UserdataHandler.getGeometryType(session, userthemesConnection, datasourceid);
			// A plain "geometry" type would also fail in mapMapserverGeometryType, since it
			// contains none of point, line or polygon; checking here first gives the caller a
			// specific message.
			if (geometryType.equalsIgnoreCase("geometry")) {
				throw new SpmBadRequestException("userthemes.badrequest.cannot_create_theme_from_geometrytype_geometry");
			}
			// Style type 0 needs no style column, value list, colors or step count, so those are
			// null; a null label column means no label is attached.
			Theme theme = createTheme(0, datasourceid, themedisplayname, mapMapserverGeometryType(geometryType), null, null, null, null,
					null, null, null);
			// createTheme always sets a fresh Metadata, so getMetadata is not null here.
			theme.getMetadata().setParamvalue("metadata.text", description);

			String themeXmlString = marshall(theme);
			Row dsRow = null;
			// The data catalog row is read only when the userdata module is installed; without it
			// dsRow stays null and temp is reported as 0.
			if (hasUserdataModule()) {
				dsRow = UserdataHandler.readRowById2(session.getDatasourceManager().getDatasource("userdata.catalog"), userthemesConnection,
						datasourceid);
				// A temporary datasource (temp 1) forces the theme's permissions to 0, whatever
				// the caller asked for.
				if (dsRow != null && dsRow.column("temp").toInt() == 1) {
					permissions = 0;
				}
			}

			Datasource themesDs = session.getDatasourceManager().getDatasource("userthemes.catalog");
			String realuserid = session.getPrincipal().getShortId();

			synchronized (createLock) {
				String themeid = createUniqueUserThemeId(session, themebaseid);
				// validate the generated id
				themeid = UserdataHandler.validateNewId(themeid);
				// The int array holds one type code per name-value pair, in order; permissions is
				// passed as a string built by concatenation.
				Row params = UploadUtils.createRow(new int[] { 5, 5, 5, 5, 5, 5, 3 }, "id", themeid, "displayname", themedisplayname,
						"description", description, "themexml", themeXmlString, "datasource", datasourceid, "userid", realuserid,
						"permissions", "" + permissions);

				// The insert runs inside the lock so the id chosen above is taken before another
				// thread can pick it.
				userthemesConnection.execute(themesDs.getCommand("insert"), themesDs.getContext(), params);
				userthemesConnection.commitTransaction();
				// The profile is looked up after the commit, because it is found through the
				// catalog row, which must exist by then.
				GlobalRessources.getInstance().getUserProfileManager().getUserProfileByThemeName(themeid).markForReload();
				// return to client
				userTheme.id = themeid;
				userTheme.config = theme;
				userTheme.datasourceId = datasourceid;
				userTheme.displayName = themedisplayname;
				userTheme.geometryType = geometryType;
				userTheme.mapserverGeometryType = mapMapserverGeometryType(geometryType);
				userTheme.styleType = 0;
				userTheme.description = description;
				userTheme.permissions = permissions;
				// temp is 0 when the userdata module is absent or the datasource row was not
				// found.
				userTheme.temp = dsRow != null ? dsRow.column("temp").toInt() : 0;
			}
		} finally {
			// The connection is closed on success and on every exception, including the
			// bad-request ones thrown above.
			if (userthemesConnection != null) {
				userthemesConnection.close();
			}
		}
		return userTheme;
	}

	/**
	 * Reads the catalog row joined with the data catalog, checks access, and fills a UserTheme
	 * with the unmarshalled Theme and the datasource's column metadata; an unknown id throws a
	 * bad-request exception.
	 */
	public static UserTheme getUserTheme(String themeid, String sessionId) throws Exception {
		logger.info("Getting usertheme " + themeid);

		Connection userthemesConnection = null;
		UserTheme userTheme = new UserTheme();

		CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionId);
		Datasource themesDatasource = session.getDatasourceManager().getDatasource("userthemes.catalog");
		try {
			userthemesConnection = themesDatasource.getEndpoint().createConnection();

			Row r = readRowByIdJoinDatacatalog(themesDatasource, userthemesConnection, themeid);
			if (r == null) {
				throw new SpmBadRequestException("userthemes.badrequest.theme_not_found", themeid);
			}
			UserdataHandler.validateRowAccess(session, r);

			// The joined row may carry no geometry type; then it is read from the datasource
			// itself through the same connection.
			userTheme.geometryType = r.column("geometrytype").toString();
			if (userTheme.geometryType == null) {
				userTheme.geometryType = UserdataHandler.getGeometryType(session, userthemesConnection, r.column("datasource").toString());
			}

			userTheme.id = themeid;
			userTheme.displayName = r.column("displayname").toString();
			userTheme.description = r.column("description").toString();
			userTheme.datasourceId = r.column("datasource").toString();
			userTheme.styleType = r.column("styletype").toInt();
			userTheme.permissions = r.column("permissions").toInt();

			String themexml = r.column("themexml").toString();
			// The stored XML is expected to hold a Theme root element, as written by
			// createUserTheme and setUserTheme.
			userTheme.config = (Theme) unmarshall(themexml);
			userTheme.mapserverGeometryType = mapMapserverGeometryType(userTheme.geometryType);
			userTheme.columnsMetadata = UserDataRestHandler.getColumnMetadata(userTheme.datasourceId);
			// temp comes from the data-catalog side of the join.
			userTheme.temp = r.column("temp").toInt();
		} finally {
			if (userthemesConnection != null) {
				userthemesConnection.close();
			}
		}
		return userTheme;
	}

	/**
	 * Writes client edits back to the catalog row: display name, description, style type,
	 * permissions and the theme XML, after the access check and the state rules.
	 */
	public static void setUserTheme(String themeid, UserTheme theme, String sessionId) throws Exception {

		logger.info("Updating usertheme " + themeid);
		// The incoming id goes through the same check used for newly generated ids before anything
		// is read.
		UserdataHandler.validateNewId(themeid);

		if (theme == null) {
			throw new SpmBadRequestException("userthemes.badrequest.theme_must_be_provided");
		}

		Connection userthemesConnection = null;

		CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionId);
		Datasource themesDatasource = session.getDatasourceManager().getDatasource("userthemes.catalog");
		try {
			if (theme.description != null) {
				theme.description = StringUtil.replaceAllIgnoreCase(theme.description, "\\", "/");
			}
			userthemesConnection = themesDatasource.getEndpoint().createConnection();
			Row r = UserdataHandler.readRowById(themesDatasource, userthemesConnection, themeid);
			if (r == null) {
				throw new SpmBadRequestException("userthemes.badrequest.theme_not_found", themeid);
			}
			UserdataHandler.validateRowAccess(session, r);

			// Must run before the row's permissions column is overwritten below, because it
			// compares the requested permissions against the stored ones.
			handleStateRules(userthemesConnection, session, theme, r);

			r.column("displayname").set(theme.displayName);
			r.column("description").set(theme.description);
			// Keeps the metadata text equal to the description, as createUserTheme sets it.
			theme.config.getMetadata().setParamvalue("metadata.text", theme.description);
			r.column("styletype").set(theme.styleType);
			r.column("permissions").set(theme.permissions);

			// For a single-class theme the only class is renamed to the new display name, matching
			// how createTheme names it.
			if ("0".equals(theme.styleType.toString())) {
				((LayerClass) theme.config.getLayerByIndex(0).getClasses().get(0)).setName(theme.displayName);
			}
			// Graded themes have their class expressions rebuilt from the stored boundaries, so
			// edits to "gradient-intervals" or to the class item take effect. E.g. "0;5;10" with
			// class item "c" gives class 0 "(([c] ge 0) AND ([c] le 5))" and class 1 "([c] le
			// 10)".
			if ("2".equals(theme.styleType.toString())) {
				String gradientIntervals = theme.config.getMetadata().getParamvalue("gradient-intervals");
				// The limit -1 keeps trailing empty strings; an empty boundary makes
				// buildLayerClassGradientExpression return null for that class.
				String[] gi = gradientIntervals.split(";", -1);
				ArrayList<Object> classes = theme.config.getLayerByIndex(0).getClasses();
				String styleColumn = theme.config.getLayerByIndex(0).getClassitem();
				if (styleColumn != null) {
					// As createTheme builds them, from index 0: class i gets gi[i + 1] as upper bound,
					// and the first class also gets gi[0] as lower bound. gi holds one boundary more
					// than there are classes.
					for (int i = 0, length = classes.size(); i < length; i++) {

						LayerClass lc = (LayerClass) classes.get(i);
						lc.setExpression(
								buildLayerClassGradientExpression(styleColumn, i == 0 ? gi[0] : null, gi[i + 1]));

					}
				}
			}

			// The XML is produced after all edits to theme.config, including the renamed class and
			// rebuilt expressions.
			String themeXmlString = marshall(theme.config);

			r.column("themexml").set(themeXmlString);
			// The whole row, with its unchanged columns, is passed to the "update" command.
			userthemesConnection.execute(themesDatasource.getCommand("update"), themesDatasource.getContext(), r);
			userthemesConnection.commitTransaction();

			GlobalRessources.getInstance().getUserProfileManager().getUserProfileByThemeName(themeid).markForReload();
		} finally {
			if (userthemesConnection != null) {
				userthemesConnection.close();
			}
		}
	}

	/**
	 * Deletes one theme in its own transaction and returns true; an unknown id or a failed access
	 * check throws instead.
	 */
	public static Boolean deleteUserTheme(String themeid, String sessionId) throws Exception {

		logger.info("Deleting theme " + themeid);

		Connection userthemesConnection = null;

		CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionId);
		Datasource themesCatalogDatasource = session.getDatasourceManager().getDatasource("userthemes.catalog");
		try {
			userthemesConnection = themesCatalogDatasource.getEndpoint().createConnection();

			// The owner's profile is found through the catalog row, so before the row is deleted
			UserProfile up = GlobalRessources.getInstance().getUserProfileManager().getUserProfileByThemeName(themeid);
			// Validation is not skipped here, so null can only mean the row was not found.
			if (deleteUserThemeInTransaction(userthemesConnection, themesCatalogDatasource, themeid, session, false) == null) {
				throw new SpmBadRequestException("userthemes.badrequest.theme_not_found", themeid);
			}
			userthemesConnection.commitTransaction();

			// Marked only after the commit, so a reload no longer sees the deleted theme.
			up.markForReload();
		} finally {
			if (userthemesConnection != null) {
				userthemesConnection.close();
			}
		}
		return true;
	}

	/**
	 * Runs the catalog "delete" command without committing; the caller commits or rolls back. With
	 * skipValidation the row is neither read nor checked and null is returned even though a delete
	 * ran, so null means "not found" only when validation is on.
	 */
	public static Row deleteUserThemeInTransaction(Connection userthemesConnection, Datasource themesCatalogDatasource, String themeid,
			CBInfoServerSession session, boolean skipValidation) throws Exception {

		Row r = null;
		if (!skipValidation) {
			r = UserdataHandler.readRowById2(themesCatalogDatasource, userthemesConnection, themeid);
			if (r == null) {
				return null;
			}
			UserdataHandler.validateRowAccess(session, r);
		}

		userthemesConnection.execute(themesCatalogDatasource.getCommand("delete"), themesCatalogDatasource.getContext(),
				UploadUtils.rowField("id", themeid));

		return r;
	}

	/**
	 * Deletes a batch of datasources and themes: both connections are committed after the loop,
	 * and any exception rolls both back and is rethrown; returns true on success.
	 */
	public static Boolean deleteUserRessources(DeleteRequest[] deleteRequests, String sessionId) throws Exception {

		CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionId);
		Connection userdatasystemConnection = null;
		Connection userdatatablesConnection = null;

		Datasource themesCatalogDS = null;
		Datasource tablesDs = null;
		try {

			// Themes catalog and data catalog share one system connection: it is opened from the
			// themes catalog when that module exists, otherwise from the data catalog.
			if (hasUserthemeModule()) {
				themesCatalogDS = session.getDatasourceManager().getDatasource("userthemes.catalog");
				userdatasystemConnection = themesCatalogDS.getEndpoint().createConnection();
			}

			if (hasUserdataModule()) {
				Datasource datacatalogDS = session.getDatasourceManager().getDatasource("userdata.catalog");
				// The tables datasource comes from the global manager rather than from the
				// session's.
				tablesDs = GlobalRessources.getInstance().getDatasourceManager().getDatasource("userdata.tables");
				if (userdatasystemConnection == null) {
					userdatasystemConnection = datacatalogDS.getEndpoint().createConnection();
				}
			}

			ArrayList<UserProfile> upMarkForReloadList = new ArrayList<UserProfile>();
			boolean datasourceDeleted = false;
			// Requests are handled in array order; a request whose module is absent is skipped
			// without error.
			for (DeleteRequest tdo : deleteRequests) {

				switch (tdo.ressourcetype) {

				case DATASOURCE:
					if (hasUserdataModule()) {
						datasourceDeleted = true;
						if (userdatatablesConnection == null) {
							// The tables connection is opened lazily, only when the first
							// datasource request arrives.
							userdatatablesConnection = tablesDs.getEndpoint().createConnection();
						}
						UserdataHandler.deleteDatasourceInTransaction(userdatatablesConnection, userdatasystemConnection, tdo.id, session);
					}
					break;

				case THEME:
					if (hasUserthemeModule()) {
						// The profile is looked up before the delete, because it is found through
						// the catalog row.
						UserProfile up = GlobalRessources.getInstance().getUserProfileManager().getUserProfileByThemeName(tdo.id);
						// Unlike deleteUserTheme, a null result for an unknown id is not treated
						// as an error here.
						deleteUserThemeInTransaction(userdatasystemConnection, themesCatalogDS, tdo.id, session, false);
						if (up != null) {
							upMarkForReloadList.add(up);
						}
					}
					break;

				}

			}
			// Tables are committed before the system catalog.
			if (userdatatablesConnection != null) {
				userdatatablesConnection.commitTransaction();
			}
			if (userdatasystemConnection != null) {
				userdatasystemConnection.commitTransaction();
			}

			// Reloads are triggered only after both commits succeed, so a rolled-back batch leaves
			// profiles untouched.
			for (UserProfile up : upMarkForReloadList) {
				up.markForReload();
			}
			if (datasourceDeleted) {
				GlobalRessources.getInstance().getUserDataManager().markForReload();
			}
		} catch (Exception e) {
			if (userdatatablesConnection != null) {
				userdatatablesConnection.rollbackTransaction();
			}
			if (userdatasystemConnection != null) {
				userdatasystemConnection.rollbackTransaction();
			}
			throw e;
		} finally {

			if (userdatatablesConnection != null) {
				userdatatablesConnection.close();
			}
			if (userdatasystemConnection != null) {
				userdatasystemConnection.close();
			}
		}
		return true;
	}

	/**
	 * Builds, without storing, a Theme for an existing user theme in the requested style type. For
	 * styles 1 and 2 it picks or checks the style column, fetches distinct values or min/max
	 * bounds, and enforces limits of 40 categories or 40 gradient steps.
	 */
	public static Theme getTheme(String themeid, Integer styleType, String sessionId, String styleColumn, String startcolor,
			String endcolor, Integer gradientSteps, String labelColumn) throws Exception {

		logger.info("Creating theme");

		int categoryLimit = 40;
		int gradientLimit = 40;
		// Only style types 0, 1 and 2 exist; null or anything outside that range is rejected.
		if (styleType == null || styleType < 0 || styleType > 2) {
			throw new SpmBadRequestException("userthemes.badrequest.styletype_invalid", styleType + "");
		}

		// An empty style column counts as not given, so auto-detection runs below.
		if ("".equals(styleColumn)) {
			styleColumn = null;
		}

		Connection userthemesConnection = null;

		CBInfoServerSession session = CBInfoSessionManager.getCBInfoSession(sessionId);
		Datasource themesDatasource = session.getDatasourceManager().getDatasource("userthemes.catalog");
		try {
			userthemesConnection = themesDatasource.getEndpoint().createConnection();
			Row r = UserdataHandler.readRowById(themesDatasource, userthemesConnection, themeid);
			if (r == null) {
				throw new SpmBadRequestException("userthemes.badrequest.theme_not_found", themeid);
			}
			UserdataHandler.validateRowAccess(session, r);

			String themeDisplayname = r.column("displayname").toString();
			String datasourceid = r.column("datasource").toString();
			String geometryType = UserdataHandler.getGeometryType(session, userthemesConnection, datasourceid);
			UserTheme.MapserverGeometryType msGeoType = mapMapserverGeometryType(geometryType);

			RowList valuesRowList = null;
			String styleColumnType = null;
			if (styleType == 1 || styleType == 2) {
				ArrayList<DsColumnMetadata> columnMetadata = UserDataRestHandler.getColumnMetadata(r.column("datasource").toString());
				// case : already column set to style
				boolean styleColumnPassed = styleColumn != null;
				if (columnMetadata == null) {
					throw new SpmBadRequestException("userthemes.badrequest.thememetadata_inaccessible", themeid);
				}
				if (!styleColumnPassed) {
					// case : none set, detect the first usable column within the value limit
					for (DsColumnMetadata cmd : columnMetadata) {
						// Style 1 accepts any column type; style 2 only columns typed "number" or
						// "int".
						if ((styleType == 1)
								|| (styleType == 2 && (cmd.dataType.equalsIgnoreCase("number") || cmd.dataType.equalsIgnoreCase("int")))) {
							if (!cmd.isGeometryColumn) {
								// Primary key columns are skipped for categories.
								if (styleType == 1 && cmd.isPkColumn) {
									continue;
								}
								valuesRowList = styleType == 1 ? UserdataHandler.getDistinctValues(session, datasourceid, cmd.name)
										: UserdataHandler.getValueBounds(session, datasourceid, cmd.name);
								// The first column whose value list fits the limit wins; e.g. for
								// style 1 a column with 41 distinct values is passed over and the
								// next candidate tried.
								if (valuesRowList.size() <= (styleType == 1 ? categoryLimit : gradientLimit)) {
									styleColumn = cmd.name;
									styleColumnType = cmd.dataType;
									break;
								}
								// Reset so a list from a rejected column is never passed on.
								valuesRowList = null;
							}
						}
					}
					if (styleColumn == null) {
						throw new SpmBadRequestException("userthemes.badrequest.stylingcolumn_not_available");
					}
				}
				// Reached when the caller named the column; its type is taken from the metadata,
				// and a name not found there throws.
				if (styleColumnType == null) {
					for (int i = 0; i < columnMetadata.size(); i++) {
						if (styleColumn.equals(columnMetadata.get(i).name)) {
							styleColumnType = columnMetadata.get(i).dataType;
							break;
						}
					}
					if (styleColumnType == null) {
						throw new SpmBadRequestException("userthemes.badrequest.stylecolumndatatype_undetermined", styleColumn);
					}
				}
				// if distinct values stated
				if (styleType == 1) {
					if (valuesRowList == null) {

						valuesRowList = UserdataHandler.getDistinctValues(session, datasourceid, styleColumn);
					}
					// Auto-detected columns already passed the limit, so only a caller-given
					// column is checked here.
					if (styleColumnPassed && valuesRowList.size() > categoryLimit) {
						throw new SpmBadRequestException("userthemes.badrequest.distinct_values_limit_exceeded", styleColumn,
								categoryLimit + "");
					}
				} else if (styleType == 2) {
					if (valuesRowList == null) {
						valuesRowList = UserdataHandler.getValueBounds(session, datasourceid, styleColumn);
					}
					// The step count is required only for graded styling.
					if (gradientSteps == null) {
						throw new SpmBadRequestException("userthemes.badrequest.gradientintervals_missing");
					}
					if (gradientSteps > gradientLimit) {
						throw new SpmBadRequestException("userthemes.badrequest.gradientintervals_limit_exceeded", gradientLimit + "",
								gradientSteps + "");
					}

				}
			}
			return createTheme(styleType, datasourceid, themeDisplayname, msGeoType, styleColumn, styleColumnType, valuesRowList,
					startcolor, endcolor, gradientSteps, labelColumn);
		} finally {
			if (userthemesConnection != null) {
				userthemesConnection.close();
			}
		}
	}

	// HELPER

	static Object unmarshall(String xmlString) throws UnsupportedEncodingException, JAXBException, Exception {
		// Lazy creation shared with marshall.
		if (plainJax == null) {
			plainJax = new PlainJax();
		}
		// The string is encoded as UTF-8 bytes before unmarshalling.
		return plainJax.getUnmarshaller().unmarshal(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

	}

	static String marshall(Object o) throws JAXBException, Exception {

		if (plainJax == null) {
			plainJax = new PlainJax();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		plainJax.getMarshaller().marshal(o, baos);
		// The marshalled bytes are decoded as UTF-8 and passed through XMLUtils.xmlNCREncode
		// before being returned.
		return XMLUtils.xmlNCREncode(baos.toString("UTF-8"));
	}

	public static String createUniqueUserThemeId(CBInfoServerSession ses, String shortName) throws Exception {
		// create a unique short id and expand it to the long theme id
		String shortid = UserdataHandler.createUniqueUserthemeId(ses, shortName);
		return UserdataHandler.getLongThemeId(ses, shortid);
	}

	/**
	 * Matches by substring after lower-casing, tested in the order point, line, polygon: e.g.
	 * "MultiLineString" gives LINE and "MULTIPOINT" gives POINT; any other value throws a
	 * bad-request exception.
	 */
	static MapserverGeometryType mapMapserverGeometryType(String geometrytype) throws Exception {
		geometrytype = geometrytype.toLowerCase();
		if (geometrytype.contains("point")) {
			return MapserverGeometryType.POINT;
		} else if (geometrytype.contains("line")) {
			return MapserverGeometryType.LINE;
		} else if (geometrytype.contains("polygon")) {
			return MapserverGeometryType.POLYGON;
		} else {
			throw new SpmBadRequestException("userthemes.badrequest.mapserverdatatype_illegal", geometrytype);
		}
	}

	/**
	 * Returns one color per interval. Empty strings count as missing. With neither color given,
	 * every entry is random; otherwise a missing start becomes "255 0 0", a missing end "0 0 255",
	 * and colors are interpolated linearly over intervals - 1 steps. E.g. "0 0 0" to "255 0 0"
	 * with 4 intervals gives red values 0, 85, 170, 255.
	 */
	static Color[] createColors(String startcolor, String endcolor, int intervals) throws Exception {
		startcolor = startcolor != null && startcolor.equals("") ? null : startcolor;
		endcolor = endcolor != null && endcolor.equals("") ? null : endcolor;
		Color[] colors = new Color[intervals];
		if (startcolor == null && endcolor == null) {
			for (int i = 0; i < intervals; i++) {
				colors[i] = new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
			}
		} else {
			startcolor = startcolor == null ? "255 0 0" : startcolor;
			endcolor = endcolor == null ? "0 0 255" : endcolor;
			try {
				// Colors are "R G B" strings split on single spaces; a parse error or too few
				// parts becomes a bad-request exception.
				String[] splitStart = startcolor.split(" ");
				String[] splitEnd = endcolor.split(" ");
				int startR = Integer.parseInt(splitStart[0]);
				int startG = Integer.parseInt(splitStart[1]);
				int startB = Integer.parseInt(splitStart[2]);
				int stopR = Integer.parseInt(splitEnd[0]);
				int stopG = Integer.parseInt(splitEnd[1]);
				int stopB = Integer.parseInt(splitEnd[2]);

				double incR = new Double(stopR - startR) / (intervals - 1);
				double incG = new Double(stopG - startG) / (intervals - 1);
				double incB = new Double(stopB - startB) / (intervals - 1);
				for (int i = 0; i < intervals; i++) {
					colors[i] = new Color(clampColor(startR, i, incR), clampColor(startG, i, incG), clampColor(startB, i, incB));
				}
			} catch (Exception e) {
				throw new SpmBadRequestException("userthemes.badrequest.colorgeneration_exception");
			}
		}
		return colors;
	}

	/**
	 * Computes start + floor(i * inc) and clamps it to 0..255. E.g. start 255, inc -77.67, i 2:
	 * floor(-155.34) is -156, giving 99.
	 */
	static int clampColor(int start, int i, double inc) {
		int val = start + (int) (Math.floor((i) * inc));
		if (val < 0) {
			val = 0;
		}
		if (val > 255) {
			val = 255;
		}
		return val;
	}

	/**
	 * Builds a Theme with one single-tile client layer, fresh metadata and one downloadable,
	 * editable layer of the given geometry type, then adds classes by style type: 0 gives one
	 * class named after the theme, 1 one class per value row, 2 one class per gradient step.
	 */
	static Theme createTheme(int styleType, String datasourceid, String themeDisplayname, MapserverGeometryType msGeoType, String column,
			String styleColumnType, RowList valuesRowList, String startcolor, String endcolor, Integer gradientSteps, String labelColumn)
					throws Exception {
		Theme theme = new Theme();

		ClientLayer cl = new ClientLayer();
		theme.addClientLayer(cl);
		cl.setSingletile(true);

		theme.setMetadata(new Metadata());

		Layer layer = new Layer();
		theme.addLayer(layer);
		layer.setDatasource(datasourceid);
		layer.setType(msGeoType.toString());
		layer.setDownloadable(true);
		layer.setEditable(true);
		if (labelColumn != null) {
			layer.setLabelitem(labelColumn);
		}
		switch (styleType) {
		case 0: {
			LayerClass lc = new LayerClass();
			layer.addClass(lc);
			addDefaultLabel(lc, labelColumn);

			addStyles(lc, msGeoType, null);
			lc.setName(themeDisplayname);
			break;
		}
		case 1: {
			layer.setClassitem(column);
			// One color per value row, so the color count equals the class count.
			Color[] colorsC = createColors(startcolor, endcolor, valuesRowList.size());
			if (valuesRowList.size() > 1) {
				// Rows with a null value sort last; "number" and "int" columns compare
				// numerically, others as text ignoring case, so classes and colors follow value
				// order.
				valuesRowList.sort(new Comparator<Row>() {
					@Override
					public int compare(Row r1, Row r2) {
						if (r1.column("value").toString() == null) {
							return 1;
						} else if (r2.column("value").toString() == null) {
							return -1;
						}
						if (!styleColumnType.equals("number") && !styleColumnType.equals("int")) {
							return r1.column("value").toString().compareToIgnoreCase(r2.column("value").toString());
						}
						return Double.compare(r1.column("value").toDouble(), r2.column("value").toDouble());
					}

				});
			}
			for (int i = 0; i < colorsC.length; i++) {
				LayerClass layerClass = new LayerClass();

				if (valuesRowList != null && i < valuesRowList.size()) {
					Row r = valuesRowList.row(i);
					String name = r.column("value").toString();
					name = name != null ? name : "";
					// A null or empty value gets the class name " ".
					layerClass.setName(name == null || name.equals("") ? " " : name);
					// Only "number" columns get an explicit comparison such as "([pop] eq 12)";
					// all others, "int" included, use the quoted value, e.g. "\"red\"", as the
					// expression.
					if ("number".equals(styleColumnType)) {
						layerClass.setExpression("([" + column + "] eq " + name + ")");
					} else {
						layerClass.setExpression("\"" + name + "\"");
					}
				}
				addDefaultLabel(layerClass, labelColumn);
				addStyles(layerClass, msGeoType, colorsC[i]);
				layer.addClass(layerClass);
			}
			break;
		}
		case 2: {
			layer.setClassitem(column);
			// Defaults of 0 to 100 apply when no bounds row is available.
			double min = 0;
			double max = 100;
			if (valuesRowList != null && valuesRowList.size() > 0) {
				min = valuesRowList.row(0).column("min").toDouble();
				max = valuesRowList.row(0).column("max").toDouble();
			}
			// intervals has gradientSteps + 1 boundaries; class i spans intervals[i] to
			// intervals[i + 1]. E.g. min 0, max 10, 2 steps on a "number" column gives "0", "5",
			// "10", classes "0 - 5" and "5 - 10", with expressions "(([c] ge 0) AND ([c] le 5))"
			// and "([c] le 10)".
			String[] intervals = computeIntervals(min, max, gradientSteps, styleColumnType);
			Color[] colorsG = createColors(startcolor, endcolor, gradientSteps);
			for (int i = 0; i < colorsG.length; i++) {
				LayerClass layerClass = new LayerClass();
				layerClass.setName(intervals[i] + " - " + intervals[i + 1]);
				layerClass.setExpression(buildLayerClassGradientExpression(column, i == 0 ? intervals[0] : null, intervals[i + 1]));
				addDefaultLabel(layerClass, labelColumn);
				addStyles(layerClass, msGeoType, colorsG[i]);
				layer.addClass(layerClass);
			}
			// Stored so setUserTheme can rebuild the class expressions from the same boundaries.
			theme.getMetadata().setParamvalue("gradient-intervals", toSemicolonSeparatedString(intervals));
			break;
		}
		}
		return theme;
	}

	/**
	 * Column "area" with "0" and "5" gives "(([area] ge 0) AND ([area] le 5))". Without a min it
	 * gives "([area] le 5)". A null or empty max gives no expression.
	 */
	static String buildLayerClassGradientExpression(String column, String minValue, String maxValue) {
		if (maxValue == null || maxValue.equals("")) {
			return null;
		}
		if (minValue == null || minValue.equals("")) {
			return "([" + column + "] le " + maxValue + ")";
		}
		return "(" + "([" + column + "] ge " + minValue + ")" + " AND " + "([" + column + "] le " + maxValue + ")" + ")";

	}

	/**
	 * Joins with ";" by appending a separator after every item and dropping the final one, e.g.
	 * {"0","5","10"} gives "0;5;10".
	 */
	static String toSemicolonSeparatedString(String[] input) {
		StringBuilder builder = new StringBuilder(512);
		for (String s : input) {
			builder.append(s + ";");
		}
		builder.replace(builder.length() - 1, builder.length(), "");
		return builder.toString();
	}

	/**
	 * A label is attached only when a label column is set; createTheme puts that column on the
	 * layer as its label item.
	 */
	private static void addDefaultLabel(LayerClass lc, String labelColumn) {
		if (labelColumn != null) {
			LayerLabel label = new LayerLabel();
			label.setSize(10);
			label.setColor("0 0 0");
			lc.setLabel(label);
		}
	}

	/**
	 * Boundaries for "number" columns are rounded up to integers, all others up to two decimals.
	 * E.g. min 0, max 1, 3 steps, non-number: "0.0", "0.34", "0.67", "1.0".
	 */
	private static String[] computeIntervals(double min, double max, int steps, String styleColumnType) {
		String[] result = new String[steps + 1];
		double inc = new Double(max - min) / steps;
		for (int i = 0; i < steps + 1; i++) {
			result[i] = "number".equals(styleColumnType) ? "" + (int) (Math.ceil(min + i * inc))
					: "" + (Math.ceil((min + i * inc) * 100) / 100);
		}
		return result;
	}

	/**
	 * Polygons get a fill style plus a line style for their outline. With a null color each
	 * createStyle call draws its own random color, so fill and outline then differ.
	 */
	private static void addStyles(LayerClass lc, MapserverGeometryType msGeoType, Color color) {
		lc.addStyle(createStyle(msGeoType, color));
		if (msGeoType == MapserverGeometryType.POLYGON) {
			lc.addStyle(createStyle(MapserverGeometryType.LINE, color));
		}
	}

	/**
	 * Points get a filled circle of size 7, lines a solid pattern of width 1 with the color as
	 * outline, polygons a fill color; every type has opacity "100".
	 */
	static LayerStyle createStyle(MapserverGeometryType type, Color color) {
		LayerStyle ls = new LayerStyle();

		String mapServerColor = color != null ? color.getRed() + " " + color.getGreen() + " " + color.getBlue()
				: (random.nextInt(256) + " " + random.nextInt(256) + " " + random.nextInt(256));
		switch (type) {
		case POINT:
			ls.setColor(mapServerColor);
			ls.setSymbol("circle");
			ls.setSize(7);
			ls.setOpacity("100");
			break;
		case LINE:
			ls.setPattern("100000 0");
			ls.setWidth(1);
			ls.setOutlinecolor(mapServerColor);
			ls.setOpacity("100");
			break;
		case POLYGON:
			ls.setSize(3);
			ls.setColor(mapServerColor);
			ls.setOpacity("100");
			break;
		}
		return ls;
	}

	/**
	 * Applies rules that depend on the stored state; runs before the catalog row is overwritten so
	 * stored and requested permissions can be compared.
	 */
	private static void handleStateRules(Connection userdataConnection, CBInfoServerSession session, UserTheme theme,
			Row userCatalogRow) throws Exception {

		// theme temp = 1 then no permission changes allowed
		Row storedJoinedRow = readRowByIdJoinDatacatalog(session.getDatasourceManager().getDatasource("userthemes.catalog"),
				userdataConnection, userCatalogRow.column("id").toString());
		// The temp flag comes from the data-catalog side of the join; a missing joined row skips
		// this rule.
		if (storedJoinedRow != null && storedJoinedRow.column("temp").toInt() == 1
				&& theme.permissions.intValue() != userCatalogRow.column("permissions").toInt()) {
			throw new SpmBadRequestException("userthemes.badrequest.permission_can_not_be_changed_for_temp_themes");
		}

		// permission raised from 0 to 1: raise the permission of a non-temporary userdata datasource as well
		String storedDatasourceId = userCatalogRow.column("datasource").toString();
		// Only a datasource id with the "userdata." prefix and a change from stored 0 to requested
		// 1 triggers this.
		if (storedDatasourceId != null && storedDatasourceId.startsWith("userdata.") && theme.permissions.intValue() == 1
				&& userCatalogRow.column("permissions").toInt() == 0) {
			Datasource userdataCatalog = session.getDatasourceManager().getDatasource("userdata.catalog");
			Row dsRow = UserdataHandler.readRowById(userdataCatalog, userdataConnection, storedDatasourceId);
			if (dsRow.column("temp").toInt() == 0) {
				dsRow.column("permissions").set(1);
				// This update goes through the datasource's execute rather than the caller's
				// connection.
				userdataCatalog.execute("update", dsRow);
			}
		}
	}

	/**
	 * Runs the "read-id-join-datacatalog" command and returns the first row or null; the iterator
	 * is closed whether a row is returned or not.
	 */
	public static Row readRowByIdJoinDatacatalog(Datasource ds, Connection connection, String id) throws Exception {
		Iterator iter = connection.createIterator(ds.getCommand("read-id-join-datacatalog"), ds.getContext(), UploadUtils.rowField("id", id));
		try {
			if (iter != null && iter.hasNext()) {
				return (Row) iter.next();
			}
			return null;
		} finally {
			if (iter != null) {
				iter.close();
				iter = null;
			}
		}
	}

	/**
	 * Checks the global module manager for the "userthemes" module.
	 */
	private static boolean hasUserthemeModule() throws Exception {
		return GlobalRessources.getInstance().getModuleManager().moduleExist("userthemes");
	}

	/**
	 * Checks the global module manager for the "userdata" module.
	 */
	private static boolean hasUserdataModule() throws Exception {
		return GlobalRessources.getInstance().getModuleManager().moduleExist("userdata");
	}

	/**
	 * Prints the 54 colors interpolated between two given RGB strings, a manual check of
	 * createColors.
	 */
	public static void main(String[] args) throws Exception {
		Color[] colors = createColors("255 128 0", "22 255 4", 54);
		for (int i = 0; i < colors.length; i++) {
			System.out.println(colors[i].toString());
		}
	}
}
