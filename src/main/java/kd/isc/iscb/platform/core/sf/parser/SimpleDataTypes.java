/*
 * Maps each simple type name to the DataType used for it. Most constants return the matching
 * DataTypes singleton, and VARIANT maps to DataTypes.UNKNOWN. The two stream constants each build
 * their own DataType once, when the enum is initialized, and return that same object on every
 * call.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.isc.iscb.platform.core.connector.ftp.FtpStreamDataType;
import kd.isc.iscb.platform.core.connector.self.FileStreamDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

public enum SimpleDataTypes {
    STRING{
        @Override
        public DataType getType() {
            return DataTypes.STRING;
        }
    },
    INTEGER{
        @Override
        public DataType getType() {
            return DataTypes.INTEGER;
        }
    },
    DECIMAL{
        @Override
        public DataType getType() {
            return DataTypes.DECIMAL;
        }
    },
    BOOLEAN{
        @Override
        public DataType getType() {
            return DataTypes.BOOLEAN;
        }
    },
    LONG{
        @Override
        public DataType getType() {
            return DataTypes.LONG;
        }
    },
    DATETIME{
        @Override
        public DataType getType() {
            return DataTypes.DATETIME;
        }
    },
    DATE{
        @Override
        public DataType getType() {
            return DataTypes.DATE;
        }
    },
    TIME{
        @Override
        public DataType getType() {
            return DataTypes.TIME;
        }
    },
    /**
     * The name VARIANT does not match the returned DataTypes.UNKNOWN.
     */
    VARIANT{
        @Override
        public DataType getType() {
            return DataTypes.UNKNOWN;
        }
    },
    FTP_STREAM{
        // This type object is created once per constant when the enum loads, so repeated getType
        // calls return the identical object.
        private final DataType type = new FtpStreamDataType();
        @Override
        public DataType getType() {
            return type;
        }
    },
    FILE_STREAM{
        // Like FTP_STREAM, this holds one FileStreamDataType per constant instead of building one
        // per call.
        private final DataType type = new FileStreamDataType();
        @Override
        public DataType getType() {
            return type;
        }
    },


    /**
     * This lone semicolon ends the constant list; any new constant goes above it.
     */
    ;

    /**
     * Every constant must supply its DataType by overriding this method.
     */
    public abstract DataType getType();
}
