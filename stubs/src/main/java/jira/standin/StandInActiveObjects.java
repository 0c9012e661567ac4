/* Stand-in Jira (stubs/): ActiveObjects handing on to net.java.ao's EntityManager on Jira's
   database, with tables and columns named upper case with underscores (@Table names as given). */
package jira.standin;

import java.sql.SQLException;
import java.util.Properties;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class StandInActiveObjects implements ActiveObjects
{
    private final EntityManager entityManager;

    public StandInActiveObjects()
    {
        Properties p = Database.properties();
        // Table names get no AO_ prefix here, unlike Jira's ActiveObjects, which starts each
        // plugin table name with AO_ and a hash of the plugin key.
        entityManager = EntityManagerBuilder.url(p.getProperty("db.uri"))
                .username(p.getProperty("db.username"))
                .password(p.getProperty("db.password"))
                .schema(Database.SCHEMA)
                .dbcp()
                .tableNameConverter(new TableAnnotationTableNameConverter(new UnderscoreTableNameConverter(Case.UPPER)))
                .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                .build();
    }

    private interface Call<T>
    {
        T run() throws SQLException;
    }

    private static <T> T call(Call<T> call)
    {
        try
        {
            return call.run();
        }
        catch (SQLException e)
        {
            // A SQLException comes out as IllegalStateException here, whereas Jira's ActiveObjects
            // wraps it in its own runtime exception type.
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params)
    {
        return call(() -> entityManager.create(type, params));
    }

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key)
    {
        return call(() -> entityManager.get(type, key));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type)
    {
        return call(() -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query)
    {
        return call(() -> entityManager.find(type, query));
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query)
    {
        return call(() -> entityManager.count(type, query));
    }

    public void delete(RawEntity<?>... entities)
    {
        call(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback)
    {
        call(() -> {
            entityManager.stream(type, callback);
            return null;
        });
    }

    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback)
    {
        call(() -> {
            entityManager.stream(type, query, callback);
            return null;
        });
    }

    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities)
    {
        call(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }
}
