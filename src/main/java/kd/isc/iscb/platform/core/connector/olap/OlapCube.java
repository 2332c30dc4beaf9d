/*
 * Writes rows into an OLAP cube. A row's keys are split into measure fields, which are the keys in
 * the cube's measure set, and dimension fields, which are all other keys not starting with $ or #.
 * A save command is built from these two lists, and the writer receives the row values in the same
 * order: measures first, then dimensions. batchSaveRows writes many rows through one writer and
 * one flush.
 */
package kd.isc.iscb.platform.core.connector.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public class OlapCube implements OlapConstant {

    public static void saveRow(OlapConnection cn, Map<String, Object> data, Map<String, DataType> metaData,
                               Set<String> cubeMeasuresSet) {
        List<String> measureFields = new ArrayList<>();
        List<String> dimensionFields = new ArrayList<>();
        // The lists follow the map's iteration order. Because the command and the value array are
        // built from the same lists, positions stay aligned.
        setMeasuresAndDimensions(data, cubeMeasuresSet, measureFields, dimensionFields);
        List<Object> values = getOlapWriterValues(data, metaData, measureFields, dimensionFields);
        OlapCommand cmd = getOlapCommand(cn, dimensionFields, measureFields);
        try (OlapDataWriter writer = cmd.CreateWriter();) {
            writer.setValues(values.toArray());
            writer.flush();
        }
    }

    private static void setMeasuresAndDimensions(Map<String, Object> data,
                                                 Set<String> cubeMeasuresSet, List<String> measureFields,
                                                 List<String> dimensionFields) {
        for (Map.Entry<String, Object> dataEntry : data.entrySet()) {
            String key = dataEntry.getKey();
            if (cubeMeasuresSet.contains(key)) {
                measureFields.add(key);
            } else if (!key.startsWith("$") && !key.startsWith("#")) {
                dimensionFields.add(key);
            }
        }
    }

    private static List<Object> getOlapWriterValues(Map<String, Object> data, Map<String, DataType> metaData,
                                                    List<String> measureFields, List<String> dimensionFields) {
        List<Object> values = new ArrayList<>(data.size());
        for (String measureField : measureFields) {
            Object measureValue = data.get(measureField);
            String mStr = D.s(measureValue);
            // A measure whose string form is null, "0" or any case of "null" is written as null.
            // For example, FMONEY=0 and Entity="E1", with FMONEY a measure, give the values [null,
            // narrowed "E1"].
            if (mStr == null || mStr.equals("0") || mStr.equalsIgnoreCase("null")) {
                values.add(null);
            } else {
                values.add(parseValueByType(metaData.get(measureField), measureValue));
            }
        }
        for (String dimensionField : dimensionFields) {
            Object dimensionValue = data.get(dimensionField);
            if (dimensionValue == null) {
                values.add(null);
            } else {
                values.add(parseValueByType(metaData.get(dimensionField), dimensionValue));
            }
        }
        return values;
    }

    /**
     * type must not be null, so metaData needs an entry for every field whose value reaches this
     * call.
     */
    private static Object parseValueByType(DataType type, Object value) {
        return type.narrow(value);
    }

    public static void batchSaveRows(OlapConnection cn, List<Map<String, Object>> batch,
                                     Map<String, DataType> metaData, Set<String> cubeMeasuresSet) {
        List<String> measureFields = new ArrayList<>();
        List<String> dimensionFields = new ArrayList<>();
        // The field lists come from the first row only. An empty batch throws
        // IndexOutOfBoundsException, a dimension missing from a later row is written as null, and
        // extra keys in later rows are ignored.
        setMeasuresAndDimensions(batch.get(0), cubeMeasuresSet, measureFields, dimensionFields);
        OlapCommand cmd = getOlapCommand(cn, dimensionFields, measureFields);
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            for (Map<String, Object> data : batch) {
                List<Object> values = getOlapWriterValues(data, metaData, measureFields, dimensionFields);
                writer.setValues(values.toArray());
            }
            // All rows go through one writer and are flushed once after the loop;
            // try-with-resources closes the writer even when a row throws.
            writer.flush();
        }
    }

    private static OlapCommand getOlapCommand(OlapConnection cn, List<String> dimensionFields,
                                              List<String> measureFields) {
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dimensionFields);
        saveCommandInfo.setMeasures(measureFields);
        OlapCommand cmd = new OlapCommand(cn, saveCommandInfo);
        return cmd;
    }

}
