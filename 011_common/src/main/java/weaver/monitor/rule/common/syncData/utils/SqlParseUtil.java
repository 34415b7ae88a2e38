/*
 * Builds a database-specific SQL statement that lists the columns of one table, choosing the
 * statement by the given database type. The table name is first passed to
 * TableFieldCheckUtil.checkTableOrFieldName and is then concatenated directly into the chosen
 * statement. The first matching branch returns at once, and a type that matches no branch yields
 * the empty string.
 */
package weaver.monitor.rule.common.syncData.utils;

import weaver.monitor.rule.common.syncData.constants.JdbcConstants;
import weaver.monitor.rule.common.syncData.entity.DbType;
import weaver.monitor.util.TableFieldCheckUtil;

public class SqlParseUtil {
  public static String getTableStructureSql(String tablename, String srcDBName, DbType dbType) {
    String sql = "";
    TableFieldCheckUtil.checkTableOrFieldName(tablename);
    // For MySQL the name goes inside backticks in a desc statement, so orders gives desc `orders`.
    if (dbType.equals(JdbcConstants.MYSQL.name())) {
      sql = "desc `" + tablename + "`";
      return sql;
    }
    // Reads user_tab_columns, aliases column_name as Field and folds length or precision into
    // data_type. A VARCHAR2 of length 50 shows as VARCHAR2(50), a NUMBER with precision 10 and
    // null scale shows as NUMBER(10,0) through nvl, and a NUMBER with null precision stays NUMBER.
    // Rows come back in column_id order.
    if (dbType.equals(JdbcConstants.ORACLE.name())) {
      sql = "SELECT table_name,column_name Field,case\n when data_type like 'VARCHAR%' or data_type like 'CHAR%' or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n data_type || '('||data_length || ')'\n when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n (case\n when data_precision is not null then\n data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n else data_type\n end)\n else\n data_type\n end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n FROM user_tab_columns\n where table_name = '" + tablename + "' order by column_id";
      return sql;
    }
    // Calls the sp_columns procedure with the bare, unquoted name.
    if (dbType.equals(JdbcConstants.SQL_SERVER.name())) {
      sql = "sp_columns " + tablename;
      return sql;
    }
    // Matches against the upper-cased name and, unlike the other branches, ends the query with a
    // semicolon.
    if (dbType.equals(JdbcConstants.DM.name())) {
      tablename = tablename.toUpperCase();
      sql = "SELECT table_name,column_name Field,case\n when data_type like 'VARCHAR%' or data_type like 'CHAR%' or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n data_type || '('||data_length || ')'\n when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n (case\n when data_precision is not null then\n data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n else data_type\n end)\n else\n data_type\n end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n FROM user_tab_columns\n where table_name = '" + tablename + "' order by column_id;";
      return sql;
    }
    // Upper-cases the name and runs the same catalog query on one line, without the NVARCHAR2
    // case.
    if (dbType.equals(JdbcConstants.OSCAR.name())) {
      tablename = tablename.toUpperCase();
      sql = "SELECT table_name,column_name Field,case  when data_type like 'VARCHAR%' or data_type like 'CHAR%'or data_type like 'BPCHAR%' then  data_type || '('||data_length || ')'  when data_type IN('NUMBER','NUMERIC','DECIMAL') then  (case  when data_precision is not null then  data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'  else data_type  end)  else  data_type  end as data_type,data_precision,data_scale,nvl(data_scale, 0)  FROM user_tab_columns  where table_name = '" + tablename + "' order by column_id";
      return sql;
    }
    // Compares against the literal presto instead of a JdbcConstants name, then reuses the
    // upper-cased catalog query.
    if (dbType.equals("presto")) {
      tablename = tablename.toUpperCase();
      sql = "SELECT table_name,column_name Field,case\n when data_type like 'VARCHAR%' or data_type like 'CHAR%' or data_type like 'NVARCHAR2%' or data_type like 'BPCHAR%' then\n data_type || '('||data_length || ')'\n when data_type IN('NUMBER','NUMERIC','DECIMAL') then\n (case\n when data_precision is not null then\n data_type || '(' || data_precision || ',' || nvl(data_scale, 0) || ')'\n else data_type\n end)\n else\n data_type\n end as data_type,data_precision,data_scale,nvl(data_scale, 0)\n FROM user_tab_columns\n where table_name = '" + tablename + "' order by column_id";
      return sql;
    }
    if (dbType.equals(JdbcConstants.POSTGRESQL.name())) {
      tablename = tablename.toLowerCase();
    }
    return sql;
  }
}
