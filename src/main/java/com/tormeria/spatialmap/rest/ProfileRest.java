/*
 * Serves a profile's theme tree as JSON, or as JSONP when a callback is given. Each public
 * endpoint hands its values to the private getThemes, which sends them as one input row to the
 * "profile"/"get-themes2" request through Handler.call and walks the returned composite.
 * parseThemeGroupPC recurses through nested groups, builds each Theme with its metadata, layers
 * and client layers, and drops any group that ends up empty. createResponse then checks the
 * callback, serialises the root group and picks the content type.
 */
package com.tormeria.spatialmap.rest;

import com.vellatra.cbinfo.session.client.Handler;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowBuilder;
import com.vellatra.jdaf.request.pub.Request;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tormeria.spatialmap.rest.ioobjects.profile.ClientLayer;
import com.tormeria.spatialmap.rest.ioobjects.profile.Datasource;
import com.tormeria.spatialmap.rest.ioobjects.profile.Layer;
import com.tormeria.spatialmap.rest.ioobjects.profile.MaxExtent;
import com.tormeria.spatialmap.rest.ioobjects.profile.Metadata;
import com.tormeria.spatialmap.rest.ioobjects.profile.Theme;
import com.tormeria.spatialmap.rest.ioobjects.profile.ThemeGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("profile")
@Produces({ "application/json; charset=UTF-8", "text/javascript; charset=UTF-8" })
public class ProfileRest {
	
	// Accepts only a dotted chain of identifiers such as "app.onThemes" or "$cb", each part
	// starting with a letter, underscore or dollar sign; something like "alert(1)" fails the
	// match, so createResponse answers 400 before serialising anything.
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");
	
	@GET
	@Path("/{profile}/activethemes/{sessionid}")
	public Response getActiveThemes(@PathParam("profile") String profile, @PathParam("sessionid") String sessionId, @QueryParam("userthemes") boolean userthemes, @QueryParam("publiconly") boolean publiconly, @QueryParam("reverseorder") boolean reverseorder, @QueryParam("callback") String callback) throws Exception {
		// Passes hidden=false, so themes whose initial state is "hidden" are left out, and sends
		// no themes value.
		return createResponse(getThemes(profile, sessionId, null, false, userthemes, publiconly, reverseorder), callback);
	}
	
	@GET
	@Path("/{profile}/allthemes/{sessionid}")
	public Response getAllThemes(@PathParam("profile") String profile, @PathParam("sessionid") String sessionId, @QueryParam("userthemes") boolean userthemes, @QueryParam("publiconly") boolean publiconly, @QueryParam("reverseorder") boolean reverseorder, @QueryParam("callback") String callback) throws Exception {
		// Same as the active-theme endpoint except hidden=true, so hidden themes stay in the
		// result.
		return createResponse(getThemes(profile, sessionId, null, true, userthemes, publiconly, reverseorder), callback);
	}
	
	@GET
	@Path("/{profile}/themes/{sessionid}")
	public Response getThemes(@PathParam("profile") String profile, @PathParam("sessionid") String sessionId, @QueryParam("themes") String themes, @QueryParam("userthemes") boolean userthemes, @QueryParam("publiconly") boolean publiconly, @QueryParam("reverseorder") boolean reverseorder, @QueryParam("callback") String callback) throws Exception {
		// Forwards the caller's themes value unchanged into the request row, with hidden themes
		// kept.
		return createResponse(getThemes(profile, sessionId, themes, true, userthemes, publiconly, reverseorder), callback);
	}
	
	// Without a callback the body is plain JSON; with callback "cb" it becomes cb(...json...) and
	// is sent as text/javascript. A callback that fails the pattern gets an empty 400 response.
	private Response createResponse(ThemeGroup result, String callback) {
		
		if(callback != null && !CALLBACK_PATTERN.matcher(callback).matches())
			return Response.status(Response.Status.BAD_REQUEST).build();
		
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			
			String searchResult = mapper.writeValueAsString(result);
			searchResult = callback == null ? searchResult : callback + "(" + searchResult + ")";
			
			if(callback == null)
				return Response.ok(searchResult, "application/json; charset=UTF-8").build();
			else
				return Response.ok(searchResult, "text/javascript; charset=UTF-8").build();
			
		} catch (JsonProcessingException jpe) {
			// Only JSON processing errors are caught here, and they produce an empty 500 instead
			// of reaching the exception mapper.
			return Response.serverError().build();
		}
	}
	
	// hidden decides whether themes in the "hidden" state are kept and is also sent in the input
	// row. The result is a group named "root" whose elements are the top-level groups. Each
	// top-level child of the output is read as a composite, and groups that parse to null are
	// skipped, so the root can end with no elements.
	private ThemeGroup getThemes(String profile, String sessionId, String themes, boolean hidden, boolean userthemes, boolean publiconly, boolean reverseorder) throws Exception {
		
		ThemeGroup result = new ThemeGroup();
		result.name = "root";
		
		Row inputRow = new RowBuilder().string("sessionid", sessionId).string("profile", profile).bool("reverseorder", reverseorder).bool("userthemes", userthemes).bool("publiconly", publiconly).string("themes", themes).bool("hidden", hidden).build();
		SimpleRequest sr = new SimpleRequest("profile", "get-themes2");
		sr.setInput(inputRow);
		
		Request req = Handler.call(sr);
		PComposite pcomp = req.toSimpleRequest().getOutput().toPComposite();
		
		for(int i = 0; i < pcomp.size(); i++) {
			
			PComposite pcthemegroup = pcomp.get(i).toPComposite();
			
			ThemeGroup tg = parseThemeGroupPC(pcthemegroup, hidden);
			
			if(tg != null)
				result.elements.add(tg);
			
		}
		
		return result;
		
	}
	
	// Columns hold the group's own attributes, which createThemeGroup reads. Composite children
	// named "themegroup" are parsed recursively, and every other composite child is treated as a
	// theme. Returns null when nothing survives, so a group holding only filtered-out themes or
	// only empty subgroups disappears, and this can cascade up to its parent.
	private ThemeGroup parseThemeGroupPC(PComposite pcomp, boolean hidden) {
		
		ThemeGroup tg = createThemeGroup(pcomp);
		
		for(int i = 0; i < pcomp.size(); i++) {
			
			if(pcomp.get(i).isPComposite()) {
				
				PComposite pcomp2 = (PComposite) pcomp.get(i);
				
				if(pcomp2.getName().equals("themegroup")) {
					
					ThemeGroup themegroup = parseThemeGroupPC(pcomp2, hidden);
					if(themegroup != null)
						tg.elements.add(themegroup);
				
				} else {
					
					String initialstate = pcomp2.getFirstColumnWithName("initialstate").toString();
					
					// A theme is kept when hidden is true or its initialstate is anything but
					// "hidden" in any letter case; "HIDDEN" is dropped by the active-theme
					// endpoint but kept by the other two.
					if(hidden || !"hidden".equalsIgnoreCase(initialstate)) {
						Theme theme = createTheme(pcomp2);
						tg.elements.add(theme);
					}
					
				}
				
			}
		}
		
		if(tg.elements.size() == 0)
			return null;
		
		return tg;
		
	}
	
	private ThemeGroup createThemeGroup(PComposite pcthemegroup) {
		
		ThemeGroup themegroup = new ThemeGroup();
		themegroup.name = pcthemegroup.getFirstColumnWithName("name").toString();
		themegroup.displayname = pcthemegroup.getFirstColumnWithName("displayname").toString();
		themegroup.expanded = pcthemegroup.getFirstColumnWithName("expanded").toString();
		themegroup.buttontype = pcthemegroup.getFirstColumnWithName("buttontype").toString();
		themegroup.selectable = pcthemegroup.getFirstColumnWithName("selectable").toString();
		themegroup.hassubgroups = StringUtil.booleanValue(pcthemegroup.getFirstColumnWithName("hassubgroups").toString());
		themegroup.configurationorder = pcthemegroup.getFirstColumnWithName("configurationorder").toInt();
		
		return themegroup;
		
	}
	
	// minscale and maxscale go through nullOrToString and parseDouble, so a missing scale becomes
	// null while a non-numeric one throws. The metadata, layers and clientlayers children each
	// become an empty list when absent.
	private Theme createTheme(PComposite pctheme) {
		
		Theme theme = new Theme();
		
		theme.name = pctheme.getFirstColumnWithName("name").toString();
		theme.initialstate = pctheme.getFirstColumnWithName("initialstate").toString();
		theme.owner = pctheme.getFirstColumnWithName("owner").toString();
		theme.displayname = pctheme.getFirstColumnWithName("displayname").toString();
		theme.isdynamic = pctheme.getFirstColumnWithName("isdynamic").toString();
		theme.haslayers = pctheme.getFirstColumnWithName("haslayers").toString();
		theme.selectable = pctheme.getFirstColumnWithName("selectable").toString();
		theme.downloadable = pctheme.getFirstColumnWithName("downloadable").toString();
		theme.minscale = parseDouble(nullOrToString(pctheme.getFirstColumnWithName("minscale")));
		theme.maxscale = parseDouble(nullOrToString(pctheme.getFirstColumnWithName("maxscale")));
		theme.renderingorder = pctheme.getFirstColumnWithName("renderingorder").toInt();
		theme.img = pctheme.getFirstColumnWithName("img").toString();
		theme.editdatasource = pctheme.getFirstColumnWithName("editdatasource").toString();
		theme.haspermission = pctheme.getFirstColumnWithName("haspermission").toString();
		theme.primarydatasource = pctheme.getFirstColumnWithName("primarydatasource").toString();
		theme.primarygeometrytype = pctheme.getFirstColumnWithName("primarygeometrytype").toString();
		theme.temp = pctheme.getFirstColumnWithName("temp").toString();
		theme.isprimarydatasourcespatial = pctheme.getFirstColumnWithName("isprimarydatasourcespatial").toString();
		theme.extent = pctheme.getFirstColumnWithName("extent").toString();
		
		// True only when initialstate is "hidden" ignoring case, which the filter above allows
		// only when hidden themes were requested.
		theme.instore = theme.initialstate.equalsIgnoreCase("hidden");
		theme.configurationorder = pctheme.getFirstColumnWithName("configurationorder").toInt();
		
		theme.copyright = createMetadata((Row) pctheme.get("metadata"));
		theme.layers = createLayers((PComposite) pctheme.get("layers"));
		theme.clientlayers = createClientLayers((PComposite) pctheme.get("clientlayers"));

		return theme;
		
	}
	
	// Each child of clientlayers is cast to a composite. Its optional maxextent row and any
	// children named "datasource" add detail to the ClientLayer built from singletile, the scale
	// range and format.
	private List<ClientLayer> createClientLayers(PComposite pcomp) {
		
		List<ClientLayer> clientlayers = new ArrayList<>();
		
		if(pcomp == null)
			return clientlayers;
		
		for(int i = 0; i < pcomp.size(); i++) {
			
			PComposite clientlayerpc = (PComposite) pcomp.get(i);
			
			String singletile = nullOrToString(clientlayerpc.getFirstColumnWithName("singletile"));
			Double minscale = parseDouble(nullOrToString(clientlayerpc.getFirstColumnWithName("minscale")));
			Double maxscale = parseDouble(nullOrToString(clientlayerpc.getFirstColumnWithName("maxscale")));
			String format = nullOrToString(clientlayerpc.getFirstColumnWithName("format"));
			
			ClientLayer clientlayer = new ClientLayer(singletile, minscale, maxscale, format);
			
			Row maxextent = (Row) clientlayerpc.get("maxextent");
			
			if(maxextent != null) {
				
				double xmin = maxextent.column("xmin").toDouble();
				double ymin = maxextent.column("ymin").toDouble();
				double xmax = maxextent.column("xmax").toDouble();
				double ymax = maxextent.column("ymax").toDouble();
				
				clientlayer.maxextent = new MaxExtent(xmin, ymin, xmax, ymax);
			
			}
			
			List<Datasource> datasources = new ArrayList<>();
			
			// Datasources are found by composite name rather than by position, so composite
			// children with other names are ignored.
			for(int j = 0; j < clientlayerpc.size(); j++) {
				
				if((clientlayerpc.get(j) instanceof PComposite)) {
					
					PComposite datasourcepc = (PComposite) clientlayerpc.get(j);
					
					if(datasourcepc.getName().equals("datasource")) {
						
						Datasource datasource = new Datasource();
						datasource.name = nullOrToString(datasourcepc.getFirstColumnWithName("name"));
						datasource.type = nullOrToString(datasourcepc.getFirstColumnWithName("type"));
						datasource.subtype = nullOrToString(datasourcepc.getFirstColumnWithName("subtype"));
						datasource.url = nullOrToString(datasourcepc.getFirstColumnWithName("url"));
						datasource.layers = nullOrToString(datasourcepc.getFirstColumnWithName("layers"));
						datasource.version = nullOrToString(datasourcepc.getFirstColumnWithName("version"));
						datasource.srs = nullOrToString(datasourcepc.getFirstColumnWithName("srs"));
						datasource.format = nullOrToString(datasourcepc.getFirstColumnWithName("format"));
						datasource.transparent = nullOrToString(datasourcepc.getFirstColumnWithName("transparent"));
						
						datasource.parameters = createDatasourceParameters(datasourcepc);
						
						datasources.add(datasource);
						
					}
					
					
				}
				
			}
			
			// Assigned only when at least one datasource was found; otherwise the field keeps
			// whatever ClientLayer starts with.
			if(datasources.size() > 0)
				clientlayer.datasources = datasources;
			
			clientlayers.add(clientlayer);
		}
		
		return clientlayers;
	}
	
	// Null passes through so optional scales stay absent; "2500" becomes 2500.0, and a non-numeric
	// string throws NumberFormatException.
	private Double parseDouble(String str) {
		
		if(str == null)
			return null;
		
		return new Double(Double.parseDouble(str));
		
	}
	
	// Unlike the other list builders, this returns null instead of an empty list when there is no
	// parameters row. Otherwise each column becomes one parameter of column name and string value.
	private List<Datasource.DatasourceParameter> createDatasourceParameters(PComposite datasourcepc) {
		
		Row parametersrow = (Row) datasourcepc.get("parameters");
		
		if(parametersrow == null)
			return null;
		
		List<Datasource.DatasourceParameter> params = new ArrayList<>();
		
		for(int i = 0; i < parametersrow.size(); i++)
			params.add(new Datasource.DatasourceParameter(parametersrow.column(i).getName(), parametersrow.column(i).toString()));
		
		return params;
		
	}
	
	// name is expected on every layer; datasource and type are optional and become null when
	// absent.
	private List<Layer> createLayers(PComposite pcomp) {
		
		List<Layer> layers = new ArrayList<>();
		
		if(pcomp == null)
			return layers;
		
		for(int i = 0; i < pcomp.size(); i++) {
			
			PComposite layer = (PComposite) pcomp.get(i);
			String name = layer.getFirstColumnWithName("name").toString();
			String datasource = nullOrToString(layer.getFirstColumnWithName("datasource"));
			String type = nullOrToString(layer.getFirstColumnWithName("type"));
			
			layers.add(new Layer(name, datasource, type));
			
		}
		
		return layers;

	}
	
	// Produces one name/value entry per column, in column order; a null row gives an empty list.
	private List<Metadata> createMetadata(Row row) {
		
		List<Metadata> metadatas = new ArrayList<>();
		
		if(row == null)
			return metadatas;
		
		for(int i = 0; i < row.size(); i++) {
			
			Column col = row.column(i);
			
			metadatas.add(new Metadata(col.getName(), col.toString()));
			
		}
		
		return metadatas;
		
	}
	
	// Used for optional columns, so a missing column yields null instead of failing on toString.
	private String nullOrToString(Object obj) {
		return obj != null ? obj.toString() : null;
	}

}
