/*
 * Dispatches workspace requests by operation name to private helpers. Each helper picks a
 * datasource by name from the global datasource manager, opens a connection from its endpoint,
 * runs one command with the request's input row, commits, and returns the command's result
 * collection. Optional "datasource" and "command" columns in the input override the defaults.
 * Otherwise content operations choose a per-geometry table and workspace operations use the
 * "wrkspcs" datasource. On failure the connection is rolled back and the error is rewrapped with a
 * context message, and an opened connection is closed in the finally block; the two list
 * operations first fill search pattern columns before reading.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;

/**
 * Has no fields; every call obtains its own datasource manager, connection and input row, so
 * nothing carries over between requests.
 */
public class WorkspaceHandler implements RequestHandlerInterface {

	public WorkspaceHandler() {
	}

	/**
	 * Matching ignores case, so "LIST-WORKSPACES" selects listWorkspaces; the session state and
	 * the incoming collection pc are not used, only the request's operation name and input.
	 */
	@Override
	public PCollection execute(SessionState ss, SimpleRequest req, PCollection pc) throws Exception {
		String operationName = req.getOperationName();

		if (operationName.equalsIgnoreCase("add-to-workspace")) {
			return addToWorkspace(req);
		}

		else if (operationName.equalsIgnoreCase("new-workspace")) {
			return newWorkspace(req);
		}

		else if (operationName.equalsIgnoreCase("delete-workspace")) {
			return deleteWorkspace(req);
		}
                
		else if (operationName.equalsIgnoreCase("list-workspaces")) {
			return listWorkspaces(req);
		}
                
		else if (operationName.equalsIgnoreCase("list-workspaces2")) {
			// equalsIgnoreCase compares whole strings, so "list-workspaces2" never falls into the
			// "list-workspaces" branch despite the shared prefix.
			return listWorkspaces2(req);
		}
                

		else if (operationName.equalsIgnoreCase("delete-from-workspace")) {
			return deleteFromWorkspace(req);
		}

		// Reached only when no operation name matched; the message echoes the raw name as
		// received.
		throw new Exception("Invalid operation '" + req.getOperationName() + "'");
	}

	/**
	 * Writes one geometry row into a workspace content datasource chosen from the rltype column,
	 * defaulting to the "write" command.
	 */
	private PCollection addToWorkspace(SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String rlType = inputRow.column("rltype").toString();
		// Guards against the column value converting to null; an empty type then matches none of
		// the branches below.
		if (rlType == null) {
			rlType = "";
		}

		DatasourceManager dsm = null;
		PCollection result = null;
		Connection con = null;

		try {

			dsm = GlobalRessources.getInstance().getDatasourceManager();
			// Example: rltype "Polygon" with no datasource column gives "wrkspc_polygon_table"; an
			// unrecognised type leaves dsName empty and the manager lookup decides what that
			// yields.
			String dsName = "";
			if (inputRow.columnExists("datasource")) {
				dsName = inputRow.column("datasource").toString();
			} else {
				if (rlType.equalsIgnoreCase("line")) {
					dsName = "wrkspc_line_table";
				} else if (rlType.equalsIgnoreCase("polygon")) {
					dsName = "wrkspc_polygon_table";
				} else if (rlType.equalsIgnoreCase("point")) {
					dsName = "wrkspc_point_table";
				} else if (rlType.equalsIgnoreCase("annotation")) {
					dsName = "wrkspc_label_table";
				}
			}

			Datasource ds = dsm.getDatasource(dsName);
                        // When no datasource is found, no connection is opened, nothing runs, and
                        // the method returns null instead of throwing.
                        if(ds!=null)
                        {
                            Endpoint ep = ds.getEndpoint();
                            con = ep.createConnection();

                            Command cmd;
                            // A "command" column names another command on the same datasource;
                            // without it the default is "write".
                            if (inputRow.columnExists("command")) {
                                    cmd = ds.getCommand(inputRow.column("command").toString());
                            } else {
                                    cmd = ds.getCommand("write");
                            }

                            Object context = ds.getContext();

                            // The whole input row, including routing columns such as rltype,
                            // datasource and command when present, is handed to the command.
                            result = (PCollection) con.execute(cmd, context, inputRow);

                            // Commit comes only after execute returns; an exception from either
                            // execute or commit lands in the catch block and triggers a rollback.
                            con.commitTransaction();
                        }
		} catch (Exception e) {
			// con is still null when the failure happened before createConnection, for example
			// during the datasource lookup, so there is nothing to roll back.
			if (con != null) {
				con.rollbackTransaction();
			}
			// The new exception keeps the original as its cause and its text in the message, and
			// copying the stack trace makes the report point at the failing frame rather than at
			// this rethrow.
			Exception newE = new Exception("Could not add geometry to the workspace. " + e, e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			// Runs after either commit or rollback, so an opened connection is released on both
			// paths.
			if (con != null) {
				con.close();
			}
		}

		return result;
	}

	/**
	 * Same flow as addToWorkspace, but the target is chosen from geomtablename, which holds table
	 * names rather than type words, and the default command is "delete".
	 */
	private PCollection deleteFromWorkspace(SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		// if tableName == wrkspc_point/line/polygon/label then del from specified
		// tableName
		String tableName = inputRow.column("geomtablename").toString();

		DatasourceManager dsm = null;
		PCollection result = null;
		Connection con = null;

		try {

			dsm = GlobalRessources.getInstance().getDatasourceManager();

			String dsName = "";
			if (inputRow.columnExists("datasource")) {
				dsName = inputRow.column("datasource").toString();
			} else {
				// Example: "WRKSPC_LABEL" maps to "wrkspc_label_table"; only these four names are
				// mapped, anything else leaves dsName empty.
				if (tableName.equalsIgnoreCase("wrkspc_line")) {
					dsName = "wrkspc_line_table";
				} else if (tableName.equalsIgnoreCase("wrkspc_polygon")) {
					dsName = "wrkspc_polygon_table";
				} else if (tableName.equalsIgnoreCase("wrkspc_point")) {
					dsName = "wrkspc_point_table";
				} else if (tableName.equalsIgnoreCase("wrkspc_label")) {
					dsName = "wrkspc_label_table";
				}
			}

			Datasource ds = dsm.getDatasource(dsName);
                        if(ds!=null)
                        {
                            Endpoint ep = ds.getEndpoint();
                            Object context = ds.getContext();
                            con = ep.createConnection();

                            Command cmd;
                            if (inputRow.columnExists("command")) {
                                    cmd = ds.getCommand(inputRow.column("command").toString());
                            } else {
                                    cmd = ds.getCommand("delete");
                            }

                            result = (PCollection) con.execute(cmd, context, inputRow);

                            con.commitTransaction();
                        }
		} catch (Exception e) {
			if (con != null) {
				con.rollbackTransaction();
			}
			Exception newE = new Exception("Could not delete the geometry from the workspace. " + e, e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			if (con != null) {
				con.close();
			}
		}

		return result;
	}

	/**
	 * Creates a workspace record on the "wrkspcs" datasource unless overridden, running "write" by
	 * default.
	 */
	private PCollection newWorkspace(SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		DatasourceManager dsm = null;
		PCollection result = null;
		Connection con = null;

		try {

			dsm = GlobalRessources.getInstance().getDatasourceManager();

			String dsName = "";
			if (inputRow.columnExists("datasource")) {
				dsName = inputRow.column("datasource").toString();
			} else {
				dsName = "wrkspcs";
			}

			Datasource ds = dsm.getDatasource(dsName);
                        if(ds!=null)
                        {
                            Endpoint ep = ds.getEndpoint();
                            Object context = ds.getContext();
                            con = ep.createConnection();

                            Command cmd;
                            if (inputRow.columnExists("command")) {
                                    cmd = ds.getCommand(inputRow.column("command").toString());
                            } else {
                                    cmd = ds.getCommand("write");
                            }

                            result = (PCollection) con.execute(cmd, context, inputRow);
                            con.commitTransaction();
                        }
		} catch (Exception e) {
			if (con != null) {
				con.rollbackTransaction();
			}
			Exception newE = new Exception("Could not create new workspace. " + e, e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			if (con != null) {
				con.close();
			}
		}

		return result;
	}

	/**
	 * Removes a workspace record on the "wrkspcs" datasource unless overridden, running "delete"
	 * by default.
	 */
	private PCollection deleteWorkspace(SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		DatasourceManager dsm = null;
		PCollection result = null;
		Connection con = null;

		try {

			dsm = GlobalRessources.getInstance().getDatasourceManager();

			String dsName = "";
			if (inputRow.columnExists("datasource")) {
				dsName = inputRow.column("datasource").toString();
			} else {
				dsName = "wrkspcs";
			}

			Datasource ds = dsm.getDatasource(dsName);
                        if(ds!=null)
                        {
                            Endpoint ep = ds.getEndpoint();
                            Object context = ds.getContext();
                            con = ep.createConnection();

                            Command cmd;
                            if (inputRow.columnExists("command")) {
                                    cmd = ds.getCommand(inputRow.column("command").toString());
                            } else {
                                    cmd = ds.getCommand("delete");
                            }

                            result = (PCollection) con.execute(cmd, context, inputRow);
                            con.commitTransaction();
                        }
		} catch (Exception e) {
			if (con != null) {
				con.rollbackTransaction();
			}
			Exception newE = new Exception("Could not delete workspace. " + e, e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			if (con != null) {
				con.close();
			}
		}

		return result;
	}

	/**
	 * Reads workspace records after turning the name and owner search values into match patterns
	 * stored back into the input row.
	 */
	private PCollection listWorkspaces(SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

                String nameCol = "search_wrkspc_name";
                String ownerCol = "search_wrkspc_owner";
                
		// Metadata for every missing search column is gathered first so the row can be extended in
		// a single compose; the type code 5 is the same one listWorkspaces2 uses.
		RowMetadata rm = new RowMetadata(0);
                
                if(!inputRow.columnExists(nameCol))
                {
                    rm.add(new ColumnMetadata(nameCol, 5));
                }
                
                if(!inputRow.columnExists(ownerCol))
                {
                    rm.add(new ColumnMetadata(ownerCol, 5));
                }
                
                // Compose only when at least one column was missing, giving a row that holds both
                // search columns before they are read and set below.
                if(rm.size()>0)
                {
                    inputRow = Row.compose(inputRow, rm.createRow());
                }

                String name = inputRow.column(nameCol).toString();
                String owner = inputRow.column(ownerCol).toString();
                
		// Example: name "proj" is stored as "%proj%"; a null name is stored as "%" alone.
		if (name == null) {
			inputRow.column(nameCol).set("%");
		} else {
			inputRow.column(nameCol).set("%" + name + "%");
		}
		// A null owner is replaced by the literal text owner; otherwise the value is wrapped in
		// single quotes, so abc becomes 'abc'.
		if (owner == null) {
			inputRow.column(ownerCol).set("owner");
		} else {
			inputRow.column(ownerCol).set("'" + owner  + "'");
		}

		DatasourceManager dsm = null;
		PCollection result = null;
		Connection con = null;

		try {

			dsm = GlobalRessources.getInstance().getDatasourceManager();

			String dsName = "";
			if (inputRow.columnExists("datasource")) {
				dsName = inputRow.column("datasource").toString();
			} else {

				// Without an override the "wrkspcs" datasource is used and the default command is
				// "read".
				dsName = "wrkspcs";
			}
			Datasource ds = dsm.getDatasource(dsName);
                        if(ds!=null)
                        {
                            Endpoint ep = ds.getEndpoint();
                            Object context = ds.getContext();
                            con = ep.createConnection();

                            Command cmd;
                            if (inputRow.columnExists("command")) {
                                    cmd = ds.getCommand(inputRow.column("command").toString());
                            } else {
                                    cmd = ds.getCommand("read");
                            }

                            result = (PCollection) con.execute(cmd, context, inputRow);

                            con.commitTransaction();
                        }
		} catch (Exception e) {
			if (con != null) {
				con.rollbackTransaction();
			}
			Exception newE = new Exception("Could not show the workspace. " + e, e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			if (con != null) {
				con.close();
			}
		}

		return result;
	}
        
	/**
	 * Like listWorkspaces but filters by name only; the owner column is neither added nor changed.
	 */
	private PCollection listWorkspaces2(SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

                String nameCol = "search_wrkspc_name";

                String name = null;
                
		RowMetadata rm = new RowMetadata(0);
                
                if(!inputRow.columnExists(nameCol))
                {
                    rm.add(new ColumnMetadata(nameCol, 5));
                }
                else
                {
                    // The name is read only when the column already existed; a freshly added
                    // column leaves name null, which becomes "%" below.
                    name = inputRow.column(nameCol).toString();
                }
                
                if(rm.size()>0)
                {
                    inputRow = Row.compose(inputRow, rm.createRow());
                }

                
		if (name == null) {
			inputRow.column(nameCol).set("%");
		} else {
			// Example: an existing name "proj" is rewritten in place to "%proj%".
			inputRow.column(nameCol).set("%" + name + "%");
		}

		DatasourceManager dsm = null;
		PCollection result = null;
		Connection con = null;

		try {

			dsm = GlobalRessources.getInstance().getDatasourceManager();

			String dsName = "";
			if (inputRow.columnExists("datasource")) {
				dsName = inputRow.column("datasource").toString();
			} else {

				dsName = "wrkspcs";
			}
			Datasource ds = dsm.getDatasource(dsName);
                        if(ds!=null)
                        {
                            Endpoint ep = ds.getEndpoint();
                            Object context = ds.getContext();
                            con = ep.createConnection();

                            Command cmd;
                            if (inputRow.columnExists("command")) {
                                    cmd = ds.getCommand(inputRow.column("command").toString());
                            } else {
                                    cmd = ds.getCommand("read");
                            }

                            result = (PCollection) con.execute(cmd, context, inputRow);

                            con.commitTransaction();
                        }
		} catch (Exception e) {
			if (con != null) {
				con.rollbackTransaction();
			}
			// Uses the same message as listWorkspaces, so the error text alone does not tell the
			// two operations apart.
			Exception newE = new Exception("Could not show the workspace. " + e, e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		} finally {
			if (con != null) {
				con.close();
			}
		}

		return result;
	}
        
        
	/**
	 * Replaces every '!' with ','; for example "1!2!3" becomes "1,2,3".
	 */
	private String replaceChars(String points) {
		return points.replace('!', ',');
	}

	/**
	 * Reads a content datasource chosen from rltype by running "read" with no parameters, so the
	 * input row only selects the table; "datasource" and "command" overrides are not consulted.
	 */
	private PCollection readContent(SimpleRequest req) throws Exception {
		Row inputRow = req.getInput().toRow();

		String dsName = "";
		String rlType = inputRow.column("rltype").toString();
		if (rlType == null) {
			rlType = "";
		}

		DatasourceManager dsm = null;
		PCollection result = null;
		Connection con = null;
		try {
			dsm = GlobalRessources.getInstance().getDatasourceManager();

			// Only line, polygon and point are mapped here; annotation has no branch, unlike
			// addToWorkspace.
			if (rlType.equalsIgnoreCase("line")) {
				dsName = "wrkspc_line_table";
			} else if (rlType.equalsIgnoreCase("polygon")) {
				dsName = "wrkspc_polygon_table";
			} else if (rlType.equalsIgnoreCase("point")) {
				dsName = "wrkspc_point_table";
			}

			if (dsName != null) {

				Datasource ds = dsm.getDatasource(dsName);

				Endpoint ep = ds.getEndpoint();
				con = ep.createConnection();

				Object context = ds.getContext();

				Command cmd = ds.getCommand("read");

				// A null parameter row is passed, so the command receives none of the request's
				// columns.
				result = (PCollection) con.execute(cmd, context, null);

				con.commitTransaction();
			}
		} finally {
			// There is no catch block: errors propagate as thrown without rewrapping or rollback,
			// and only the close runs.
			if (con != null) {
				con.close();
			}
		}

		return result;
	}
}
