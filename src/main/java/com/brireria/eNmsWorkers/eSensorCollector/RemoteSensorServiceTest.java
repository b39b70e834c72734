/*
 * Prints sensor data to standard output for manual checks. testGetAll walks each SensorDTO
 * returned by the given SensorService and dumps its id, type, optional device and specific-data
 * entries. getSsdsFromDb reads the same specific data straight from the OSS_SENSOR_SPECIFIC_DATA
 * table through DBManager. The two methods share no state and can be called in any order.
 */
package com.brireria.eNmsWorkers.eSensorCollector;

import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.ResultSetParser;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * <p>
 * Title: RemoteSensorServiceTest
 * </p>
 * <p>
 * Description: General (not jUnit) developers' test for SensorService.
 * </p>
 */
public class RemoteSensorServiceTest {

    /**
     * Test get all.
     * 
     * @param sensorService
     *            the sensor service
     */
    public static void testGetAll(final SensorService sensorService) {
        try {
            Collection<SensorDTO> sensors = sensorService.getAll();

            System.out.println("Sensors collection size = " + sensors.size());
            for (SensorDTO sensor : sensors) {
                StringBuilder sb = new StringBuilder("*********************************************************************\n");
                // The inner try keeps one bad sensor, such as one with a null sensor type, from
                // stopping the loop; whatever was appended before the failure is still printed
                // below.
                try {
                    sb.append("sensorId      = ").append(sensor.getSensorId()).append("\n");
                    sb.append("sensorType    = ").append(sensor.getSensorType().getSensorType()).append("\n");
                    if (sensor.getSensorDevice() != null) {
                        sb.append("nmsDeviceId   = ").append(sensor.getSensorDevice().getDeviceId()).append("\n");
                        sb.append("nmsDeviceType = ").append(sensor.getSensorDevice().getType().getName()).append("\n");
                    }

                    Collection<SensorSpecificDataDTO> ssds = sensor.getSensorSpecificData();
                    // Null and empty collections get distinct messages, so the output tells a
                    // missing list apart from a sensor with no entries.
                    if (ssds == null) {
                        sb.append("ssds........... is null\n");
                    } else if (ssds.isEmpty()) {
                        sb.append("ssds........... is empty\n");
                    } else {
                        sb.append("ssds size = ").append(ssds.size()).append("\n");
                        for (SensorSpecificDataDTO ssd : ssds) {
                            sb.append(" -- ssd id = ").append(ssd.getId()).append("\n");
                            sb.append(" --   name = ").append(ssd.getName()).append("\n");
                            sb.append(" --  value = ").append(ssd.getValue()).append("\n");
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                System.out.println(sb);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Prints the sensor specific data read from the database.
     * 
     * @param coreModule
     *            the core module
     */
    public static void getSsdsFromDb(final ICoreModule coreModule) {
        // Registers the given core module with DBManager before the query is executed on the core
        // side.
        DBManager.setCoreReference(coreModule);

        String getNextKey = "select D.SENSOR_SPECIFIC_DATA_SENSOR_FK, D.SENSOR_SPECIFIC_DATA_ID," 
                + " D.SENSOR_SPECIFIC_DATA_NAME, D.SENSOR_SPECIFIC_DATA_VALUE" 
                + " from OSS_SENSOR_SPECIFIC_DATA D order by D.SENSOR_SPECIFIC_DATA_SENSOR_FK";

        // The task carries only the SQL text; both other constructor arguments are null.
        DBTask getNextKeyTask = new DBTaskImpl(getNextKey, null, null);
        try {
            // Rows are printed inside the parser while the result set is open, ordered by the
            // sensor foreign key so the entries of one sensor appear together; the parser returns
            // null, so no value is handed back.
            DBManager.executeOnCore(getNextKeyTask, 10, new ResultSetParser() {
                @Override
                public Object parse(final ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("sensorFK=").append(rs.getLong(1));
                        sb.append("; ssdId=").append(rs.getLong(2));
                        sb.append("; name=").append(rs.getString(3));
                        sb.append("; value=").append(rs.getString(4));
                        System.out.println(sb);
                    }
                    rs.close();
                    return null;
                }
            });
        } catch (Throwable t) {
            // Any failure, including an SQLException thrown from the parser, is printed and
            // swallowed.
            t.printStackTrace();
        }
    }
}
