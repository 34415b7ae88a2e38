package weaver.monitor.robot.server.entity;

import java.util.List;

import lombok.Data;

/**
 * 目录属主信息：目录本身、运行 robot 的用户、以及下一级文件的属主
 */
@Data
public class FilePermissionInfoVO {

    private String path;

    private String user;

    private String robotUser;

    private List<FilePermissionInfoVO> childUser;
}
