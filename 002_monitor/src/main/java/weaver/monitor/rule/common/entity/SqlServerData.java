/*
 * Holds one row of the sqlserver_data table as mapped by MyBatis-Plus, with each field bound to
 * the column named in its @TableField. Lombok generates accessors, equals, hashCode, toString,
 * constructors and a builder.
 */
package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

@Data
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@TableName("sqlserver_data")
public class SqlServerData implements Serializable {

    @TableField("id")
    private String id;

    @TableField("session_id")
    private String sessionId;

    @TableField("status")
    private String status;

    @TableField("wait_type")
    private String waitType;

    @TableField("lastwaittype")
    private String lastwaittype;

    @TableField("text")
    private String text;

    @TableField("program_name")
    private String programName;

    @TableField("host_name")
    private String hostName;

    @TableField("user_name")
    private String userName;

    @TableField("name")
    private String name;

    @TableField("sqlserver_name")
    private String sqlserverName;

    @TableField("table_name")
    private String tableName;

    /**
     * Counts, running times and file sizes are held as String here, so callers must parse them
     * before any numeric comparison or arithmetic.
     */
    @TableField("session_count")
    private String sessionCount;

    @TableField("running_time")
    private String runningTime;

    @TableField("frequency_count")
    private String frequencyCount;

    @TableField("db_file_name")
    private String dbFileName;

    @TableField("db_file_name_size")
    private String dbFileNameSize;

    /**
     * The two timestamps are the only fields that are not strings.
     */
    @TableField("create_time")
    private Date createTime;

    @TableField("update_time")
    private Date updateTime;

}
