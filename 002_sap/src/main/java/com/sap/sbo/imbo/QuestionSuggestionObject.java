/*
 * Reads question suggestions from IMQSG on the connection that BaseObject supplies and maps each
 * row to a QuestionSuggestionBean. One query with an IN list fetches the user's own rows and the
 * built-in ones together, so the two kinds are interleaved by weight rather than grouped.
 */
package com.sap.sbo.imbo;

import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 *
 * Provides the question suggestions of a user together with the built-in ones,
 * ordered by weight.
 */
public class QuestionSuggestionObject extends BaseObject
{
    /**
     * Owner value of the built-in suggestions, bound as the second IN value for every user.
     */
    private static String BUILD_IN_ID = "__sap_sme__";


    public QuestionSuggestionObject(ServerInfo serInfo, String dbName, DBType dbType)
    {
        super(serInfo, dbName, dbType);
    }

    public Vector<QuestionSuggestionBean> GetSuggestionList(String userId)
    {
        // Taken before the try, so whatever this call throws is not handled by the SQLException
        // catch below.
        Connection con = this.getDBConn().getConnection();        
        Vector<QuestionSuggestionBean> result = new Vector<QuestionSuggestionBean>();
        PreparedStatement stmt = null;

        try
        {
            String sql = "select * from \"IMQSG\" where \"" + "Owner" + "\" in (?,?)" +
                    "order by \"" + "Weight" + "\" DESC";

            stmt = con.prepareStatement(sql);

            stmt.setString(1, userId);
            stmt.setString(2, BUILD_IN_ID);

            ResultSet retSet = stmt.executeQuery();

            while (retSet.next())
            {
                QuestionSuggestionBean suggestion = new QuestionSuggestionBean();
                suggestion.setId(retSet.getInt("Id"));
                suggestion.setOwner(retSet.getString("Owner"));                    
                suggestion.setContent(retSet.getString("Content"));
                suggestion.setLanguage(retSet.getInt("Language"));
                suggestion.setTime(retSet.getTimestamp("Time"));
                suggestion.setWeight(retSet.getInt("Weight"));
                result.add(suggestion);
            }
        } catch (SQLException e)
        {
            // On SQLException the suggestions mapped so far are returned, possibly none.
            e.printStackTrace();
        }
        finally
        {
            DbUtils.close(stmt);
        }

        return result;
    }
}
