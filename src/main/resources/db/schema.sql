-- 监控服务数据库表（H2 MODE=MYSQL 与 MariaDB 均可执行；启动时执行，已存在的表不变）
-- 其他模块的表在文件末尾追加 CREATE TABLE IF NOT EXISTS

-- 系统设置（MonitorSettingManager / SystemSetting）
CREATE TABLE IF NOT EXISTS monitor_system_settings (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    set_name VARCHAR(255) NOT NULL,
    set_value TEXT
);

-- 机器信息
CREATE TABLE IF NOT EXISTS machine_info (
    id VARCHAR(64) PRIMARY KEY,
    ip VARCHAR(128),
    machine_name VARCHAR(255),
    machine_type VARCHAR(64),
    jdk_home VARCHAR(512),
    monitor_dir VARCHAR(512),
    enable VARCHAR(8),
    isDeleted VARCHAR(8),
    isContainerDeploy INT,
    create_time DATETIME
);

-- 服务实例（server_info）：server_machine 之后的视图

-- agent 信息
CREATE TABLE IF NOT EXISTS monitoragent (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    machine_id VARCHAR(64),
    ip VARCHAR(128),
    port VARCHAR(16),
    monitorstatus INT
);

-- 安装配置项
CREATE TABLE IF NOT EXISTS server_install_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    config_key VARCHAR(255),
    config_value TEXT,
    deleted INT DEFAULT 0
);

-- 主控定时任务调度覆盖（时间与 ENABLED 以文本保存）
CREATE TABLE IF NOT EXISTS SCHEDULE_OVERRIDE (
    ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    SERVER_ID VARCHAR(128),
    JOB_ID VARCHAR(512),
    JOB_GROUP VARCHAR(128),
    SCHEDULE_TYPE VARCHAR(32),
    CRON_EXPRESSION VARCHAR(255),
    INTERVAL_MS BIGINT,
    ENABLED VARCHAR(16),
    CREATE_TIME VARCHAR(32),
    UPDATE_TIME VARCHAR(32)
);

-- 定时任务执行日志（时间为 yyyy-MM-dd HH:mm:ss 文本）
CREATE TABLE IF NOT EXISTS SCHEDULE_EXECUTION_LOG (
    ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    EXECUTION_ID VARCHAR(64),
    SERVER_ID VARCHAR(128),
    JOB_ID VARCHAR(512),
    JOB_GROUP VARCHAR(128),
    JOB_NAME VARCHAR(512),
    NODE_IP VARCHAR(128),
    FIRE_TIME VARCHAR(32),
    START_TIME VARCHAR(32),
    END_TIME VARCHAR(32),
    STATUS VARCHAR(32),
    COST_MS BIGINT,
    ERROR_MSG VARCHAR(4000),
    CREATE_TIME VARCHAR(32),
    UPDATE_TIME VARCHAR(32)
);

-- JVM 内存采样
CREATE TABLE IF NOT EXISTS JVM_MEM_INFO (
    ID BIGINT PRIMARY KEY,
    INFO_TIME DATETIME,
    SC BIGINT, SU BIGINT, EC BIGINT, EU BIGINT, OC BIGINT, OU BIGINT, PC BIGINT, PU BIGINT,
    YGC BIGINT, YGCT BIGINT, FGC BIGINT, FGCT BIGINT, GCT BIGINT,
    CTYPE INT,
    MC BIGINT, MU BIGINT,
    SERVERID VARCHAR(64)
);

-- 系统备份（009_backup / rule.common.systemBakup）
CREATE TABLE IF NOT EXISTS system_bakup_rule (
    id INT AUTO_INCREMENT PRIMARY KEY,
    machine_id VARCHAR(100),
    ip VARCHAR(100),
    bakup_path VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS system_bakup_switch (
    id INT AUTO_INCREMENT PRIMARY KEY,
    status VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS system_bakup_process (
    id INT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(100),
    file_name VARCHAR(300),
    status VARCHAR(1000),
    process VARCHAR(20),
    end_time VARCHAR(30)
);
-- 升级中心（016_upgrade）
CREATE TABLE IF NOT EXISTS up_task (
    id INT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(100),
    status VARCHAR(50),
    pg_codes VARCHAR(1000),
    create_time VARCHAR(30),
    update_time VARCHAR(30),
    upgrade_type VARCHAR(50),
    current_batch INT DEFAULT 0,
    total_batch INT DEFAULT 0,
    up_policy VARCHAR(50),
    emonitor_version VARCHAR(100),
    is_pre_upgrade INT DEFAULT 0,
    canceled INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS up_process (
    id INT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(100),
    server_id VARCHAR(100),
    server_name VARCHAR(200),
    ip VARCHAR(100),
    server_port VARCHAR(20),
    project_name VARCHAR(200),
    process_status INT DEFAULT 0,
    pg_codes VARCHAR(1000),
    create_time VARCHAR(30),
    source_jars TEXT,
    target_jars TEXT
);
CREATE TABLE IF NOT EXISTS up_package_file (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pg_code VARCHAR(100),
    pg_file_name VARCHAR(300),
    pg_full_path VARCHAR(1000),
    decrypt_pg_full_path VARCHAR(1000),
    lable VARCHAR(100),
    pg_type VARCHAR(20),
    root_dir VARCHAR(300),
    pglength BIGINT DEFAULT 0,
    create_time VARCHAR(30),
    pg_status INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS up_package_file_detail (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pg_code VARCHAR(100),
    server_name VARCHAR(200),
    jar_list TEXT,
    del_his TEXT
);
CREATE TABLE IF NOT EXISTS up_sql_execute_log (
    id INT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(100),
    sql_file_name VARCHAR(300),
    server_name VARCHAR(200),
    db_name VARCHAR(200),
    upg_names VARCHAR(1000),
    err_count INT DEFAULT 0,
    skip_count INT DEFAULT 0,
    exec_detail TEXT,
    message TEXT,
    sql_file_path VARCHAR(1000),
    exectime VARCHAR(30)
);
CREATE TABLE IF NOT EXISTS up_backup_record (
    id INT AUTO_INCREMENT PRIMARY KEY,
    server_name VARCHAR(200),
    server_id VARCHAR(100),
    task_id VARCHAR(100),
    ip VARCHAR(100),
    bak_name VARCHAR(300),
    bak_date VARCHAR(30),
    upgrade_package_num VARCHAR(100),
    bakfile_status VARCHAR(10),
    install_path VARCHAR(1000)
);

-- 011 UI（资源中心/工具页）：服务安装记录、安装任务、周边服务、Redis/数据库监控、二开文件
CREATE TABLE IF NOT EXISTS server_machine (
    id VARCHAR(64) PRIMARY KEY,
    machine_id VARCHAR(64),
    server_name VARCHAR(255),
    server_type VARCHAR(64),
    server_port VARCHAR(32),
    install_path VARCHAR(512),
    status INT,
    enable INT DEFAULT 1,
    deleted INT DEFAULT 0,
    task_id VARCHAR(64),
    create_time DATETIME,
    pid INT,
    serverstatus INT
);
-- 服务实例：server_machine 中安装成功（status=4）且未删除的服务节点（节点复制、信创安装、基础数据控制台补录）；
-- 进程号与运行状态（serverstatus）随服务启停写回 server_machine
CREATE OR REPLACE VIEW server_info AS
SELECT sm.id, sm.machine_id, sm.server_name, sm.server_type AS servertype, sm.install_path AS server_dir, sm.install_path,
    sm.server_port AS serverport, sm.pid, sm.serverstatus, mi.isContainerDeploy AS is_container_deploy, sm.task_id, sm.enable,
    sm.create_time
FROM server_machine sm LEFT JOIN machine_info mi ON sm.machine_id = mi.id
WHERE sm.status = 4 AND sm.deleted = 0;
CREATE TABLE IF NOT EXISTS server_install_task (
    id VARCHAR(64) PRIMARY KEY,
    deploy VARCHAR(32),
    status INT,
    deleted INT DEFAULT 0,
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS around_server (
    id VARCHAR(64) PRIMARY KEY,
    type VARCHAR(64),
    ip VARCHAR(128),
    port VARCHAR(32),
    install_path VARCHAR(512),
    deleted VARCHAR(8) DEFAULT '0',
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS redis_monitor (
    id VARCHAR(64) PRIMARY KEY,
    redis_name VARCHAR(255),
    ip VARCHAR(128),
    port VARCHAR(32),
    password VARCHAR(255),
    status INT,
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS db_monitor (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(255),
    db_type VARCHAR(32),
    ip VARCHAR(128),
    port VARCHAR(32),
    db_name VARCHAR(255),
    username VARCHAR(255),
    password VARCHAR(255),
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS secondev_file_info (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    install_path VARCHAR(512),
    md5sum VARCHAR(64),
    create_time VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS secondev_file_log (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    install_path VARCHAR(512),
    md5sum VARCHAR(64),
    service_name VARCHAR(255),
    server_ip VARCHAR(128),
    op_type VARCHAR(32),
    create_time VARCHAR(32)
);
-- rule.common（010）：服务事件、启动耗时、采样、告警、用户角色、二级路径
CREATE TABLE IF NOT EXISTS server_event (
    id VARCHAR(64) PRIMARY KEY,
    server_id VARCHAR(64),
    event_type VARCHAR(32),
    info TEXT,
    create_time DATETIME,
    update_time DATETIME
);
CREATE TABLE IF NOT EXISTS server_start_time_log (
    id VARCHAR(64) PRIMARY KEY,
    server_id VARCHAR(64),
    server_name VARCHAR(255),
    ip VARCHAR(128),
    success INT,
    start_time DATETIME,
    end_time DATETIME,
    run_time BIGINT
);
CREATE TABLE IF NOT EXISTS es_data (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(128),
    status VARCHAR(32),
    index_total BIGINT,
    index_time_in_millis BIGINT,
    query_total BIGINT,
    query_time_in_millis BIGINT,
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS monitor_ip_req (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(128) UNIQUE,
    status VARCHAR(8),
    create_time DATETIME
);
CREATE TABLE IF NOT EXISTS monitor_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    status INT
);
CREATE TABLE IF NOT EXISTS monitor_role_menu (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    role_id BIGINT,
    menu_id BIGINT
);
CREATE TABLE IF NOT EXISTS monitor_user (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(255),
    pass_word VARCHAR(255),
    status INT
);
CREATE TABLE IF NOT EXISTS monitor_user_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    role_id BIGINT
);
CREATE TABLE IF NOT EXISTS monitor_version_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    version VARCHAR(64),
    update_time DATETIME
);
CREATE TABLE IF NOT EXISTS e10druidpoolinfo (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_id VARCHAR(64),
    name VARCHAR(255),
    active_count VARCHAR(32),
    initial_size VARCHAR(32),
    max_active VARCHAR(32),
    info_time DATETIME
);
CREATE TABLE IF NOT EXISTS logging_level_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_id VARCHAR(64),
    logger_name VARCHAR(255),
    level VARCHAR(16),
    time DATETIME
);
CREATE TABLE IF NOT EXISTS cpu_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(128),
    cpu_usage DOUBLE,
    info_time DATETIME
);
CREATE TABLE IF NOT EXISTS process_handle_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    info_time DATETIME,
    server_id VARCHAR(64),
    pid VARCHAR(32),
    process_name VARCHAR(255),
    current_handles BIGINT,
    max_handles BIGINT,
    ip VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS warning_message (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(128),
    title VARCHAR(500),
    msg_type VARCHAR(64),
    level VARCHAR(16),
    in_white_list INT,
    time DATETIME
);
CREATE TABLE IF NOT EXISTS monitor_second_path (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    second_path VARCHAR(255),
    enable INT,
    status VARCHAR(8)
);

-- 集群变更记录（节点复制等）
CREATE TABLE IF NOT EXISTS cluster_change_msg (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    type VARCHAR(32),
    msg VARCHAR(1024),
    create_time DATETIME
);

-- 016 升级中心：合并部署模块、安装时 sql 文件执行记录
CREATE TABLE IF NOT EXISTS merge_module (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_name VARCHAR(255),
    service_include VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS sql_file_log_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    task_id VARCHAR(64),
    sql_file_name VARCHAR(300),
    sql_file_path VARCHAR(1000),
    db_name VARCHAR(255),
    status INT,
    create_time DATETIME
);

-- 资源中心批量配置：服务节点（server_info.id）的堆内存
CREATE TABLE IF NOT EXISTS server_config (
    id VARCHAR(64) PRIMARY KEY,
    xms VARCHAR(32),
    xmx VARCHAR(32),
    update_time DATETIME
);

-- 微服务目录：服务所属模块与安装时的初始堆内存(MB)（节点复制/迁移读取）
CREATE TABLE IF NOT EXISTS server_relation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    server_name VARCHAR(255),
    module VARCHAR(255),
    init_xmx BIGINT
);
