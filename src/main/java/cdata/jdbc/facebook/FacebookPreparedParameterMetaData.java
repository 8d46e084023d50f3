/*
 * Parameter metadata for this driver's prepared statements, built from the statement's query
 * parameter list and context, with every method inherited from ParameterMetaDataBase.
 */
package cdata.jdbc.facebook;

import DalleFen.ParameterMetaDataBase;
import DalleFen.QueryParameter;
import DalleFen.StatementContext;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class FacebookPreparedParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {

    public FacebookPreparedParameterMetaData(List<QueryParameter> parameters, StatementContext context) throws SQLException {
        super(parameters, context);
    }

}
