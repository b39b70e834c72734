/*
 * Loads the specific data items attached to one managed object from the core database and turns
 * each row into a ManagedObjectSpecificDataDTO. Rows come back sorted by their order column, then
 * by id. Values flagged as passwords are decrypted before they are stored in the DTO. Any failure
 * is logged and the caller receives null instead of a collection.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.ResultSetParser;
import com.brireria.encryption.DesEncryption;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

@RawSqlSupport
public class SpecificDataProvider {
	protected static Logger logger = Logger.getLogger(SpecificDataProvider.class);

	/**
	 * Returns an empty list when the object has no rows, and null when the query or the parsing
	 * throws.
	 */
	public static Collection<ManagedObjectSpecificDataDTO> getManagedObjectSpecificData(Long managedObjectId) {
		logger.trace("getting specific data for moId=" + managedObjectId);
		
		Collection<ManagedObjectSpecificDataDTO> result = null;
		try {

			// Sorting by id after the order column keeps the result stable when several items
			// share the same order value.
			String selectSql = "select " +
									"MO_SPECIFIC_DATA_ID," +
									"MO_SPECIFIC_DATA_NAME," +
									"MO_SPECIFIC_DATA_VALUE," +
									"MO_SPECIFIC_DATA_MO_FK," +
									"MO_SPECIFIC_DATA_AS_PASSWORD," +
									"MO_SPECIFIC_DATA_CODE," +
									"MO_SPECIFIC_DATA_CONFIG," +
									"MO_SPECIFIC_DATA_ORDER," +
									"MO_SPECIFIC_DATA_TYPE " +
								"from OSS_MO_SPECIFIC_DATA " +
								"where MO_SPECIFIC_DATA_MO_FK = ? " +
								"order by MO_SPECIFIC_DATA_ORDER, MO_SPECIFIC_DATA_ID";

			// The value and type-name arrays are parallel, and index 0 binds the single
			// placeholder in the where clause.
			Object taskParams[] = new Object[1];
			String taskParamTypes[] = new String[1];
			taskParams[0] = managedObjectId;
			taskParamTypes[0] = java.lang.Long.class.getName();

			DBTask task = new DBTaskImpl(selectSql, taskParams,
					taskParamTypes);

			result = (Collection<ManagedObjectSpecificDataDTO>) DBManager
					.executeOnCore(task, 10,
							new ResultSetParser() {
								// Runs over the whole result set and builds one DTO per row,
								// keeping the SQL ordering because the rows are appended to an
								// ArrayList.
								public Object parse(ResultSet rs)
										throws SQLException {
									
									ArrayList<ManagedObjectSpecificDataDTO> col = new ArrayList<ManagedObjectSpecificDataDTO>();
									// Reassigned from every row before it is read, so one row's
									// flag never carries over to the next.
									int asPwd = 0;
									while (rs.next()) {
										ManagedObjectSpecificDataDTO data = new ManagedObjectSpecificDataDTO();
										data.setCode(rs.getString("MO_SPECIFIC_DATA_CODE"));
										data.setConfig(rs.getString("MO_SPECIFIC_DATA_CONFIG"));
										data.setDataOrder(rs.getInt("MO_SPECIFIC_DATA_ORDER"));
										// getInt yields 0 for a SQL NULL, so a missing flag counts
										// as not a password.
										asPwd = rs.getInt("MO_SPECIFIC_DATA_AS_PASSWORD");
										data.setDisplayAsPassword(asPwd == 1);
										data.setId(rs.getLong("MO_SPECIFIC_DATA_ID"));
										data.setName(rs.getString("MO_SPECIFIC_DATA_NAME"));
										data.setType(rs.getString("MO_SPECIFIC_DATA_TYPE"));
										
										String val = rs.getString("MO_SPECIFIC_DATA_VALUE");
										
										// Only flagged values are decrypted, and all other values
										// are stored exactly as read.
										if (asPwd == 1) {
											val = DesEncryption.decryptPassword(val);
										}
										
										data.setValue(val);
										
										col.add(data);
									}
									return col;
								}
							});
			
			if (result.isEmpty()) {
				logger.trace("no specific data found for moId=" + managedObjectId);
			} else {
				logger.trace(result.size() + " specific data items found for moId=" + managedObjectId);
			}
		} catch (Throwable t) {
			logger.error(t, t);
		}
		
		return result;
	}
}
