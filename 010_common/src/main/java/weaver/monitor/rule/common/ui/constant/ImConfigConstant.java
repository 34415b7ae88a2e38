/*
 * Holds two families of IM configuration key names: upper-case keys in conf-file style and dotted
 * keys used for nacos. NacosMapping links 25 dotted keys to their upper-case counterparts, so a
 * value found under a nacos name can be stored under its conf name. The static block fills the map
 * once, when the class first loads. Keys on either side that are not in the map have no
 * counterpart there.
 */
package weaver.monitor.rule.common.ui.constant;

import java.util.HashMap;
import java.util.Map;

public class ImConfigConstant {
    /**
     * Among the upper-case keys, each value equals its constant name, with MONGODB_PORT as the
     * only exception. None of the LevelDB keys in this group appears in NacosMapping.
     */
    public static final String    WEAVER_IM_LEVELDB_PATH    ="WEAVER_IM_LEVELDB_PATH";
    public static final String    WEAVER_IM_LEVELDB_INSTALL ="WEAVER_IM_LEVELDB_INSTALL";
    public static final String    WEAVER_IM_LEVELDB_LOG     ="WEAVER_IM_LEVELDB_LOG";
    public static final String    WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP     ="WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP";

    public static final String    WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP     ="WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP";
    public static final String    WEAVER_IM_LEVELDB_GROUP1_MASTER_IP  ="WEAVER_IM_LEVELDB_GROUP1_MASTER_IP";
    public static final String    WEAVER_IM_LEVELDB_GROUP2_MASTER_IP  ="WEAVER_IM_LEVELDB_GROUP2_MASTER_IP";
    public static final String    WEAVER_IM_JAVA_HOME       ="WEAVER_IM_JAVA_HOME";


    /**
     * RABBITMPORT has no Q in either its name or its value, and NacosMapping maps
     * weaver.rabbitmq.port to this exact text.
     */
    public static final String    RABBITMQUSER      ="RABBITMQUSER";
    public static final String    RABBITMQPWD       ="RABBITMQPWD";
    public static final String    RABBITMQHOST      ="RABBITMQHOST";
    public static final String    RABBITMPORT       ="RABBITMPORT";

    /**
     * Addresses and passwords for the dbproxy, state and hook Redis settings; all six are targets
     * in NacosMapping.
     */
    public static final String    WEAVER_DBPROXY_REDIS_IP       ="WEAVER_DBPROXY_REDIS_IP";
    public static final String    WEAVER_DBPROXY_REDIS_PWD      ="WEAVER_DBPROXY_REDIS_PWD";
    public static final String    WEAVER_STATE_REDIS_ADDR       ="WEAVER_STATE_REDIS_ADDR";
    public static final String    WEAVER_STATE_REDIS_PWD        ="WEAVER_STATE_REDIS_PWD";
    public static final String    WEAVER_HOOK_REDIS_ADDR        ="WEAVER_HOOK_REDIS_ADDR";
    public static final String    WEAVER_HOOK_REDIS_PWD         ="WEAVER_HOOK_REDIS_PWD";


    public static final String    WEAVER_IM_MONGODB_IP     ="WEAVER_IM_MONGODB_IP";
    public static final String    WEAVER_IM_MONGODB_ADDRS       ="WEAVER_IM_MONGODB_ADDRS";
    /**
     * The constant is named MONGODB_PORT, but its value keeps the WEAVER_IM_ prefix. Code that
     * reads the key text sees WEAVER_IM_MONGODB_PORT.
     */
    public static final String    MONGODB_PORT      ="WEAVER_IM_MONGODB_PORT";
    public static final String    WEAVER_IM_MONGODB_USER        ="WEAVER_IM_MONGODB_USER";
    public static final String    WEAVER_IM_MONGODB_PWD         ="WEAVER_IM_MONGODB_PWD";
    /**
     * WEAVER_IM_MONGODB_PATH has no nacos counterpart in the map.
     */
    public static final String    WEAVER_IM_MONGODB_PATH       ="WEAVER_IM_MONGODB_PATH";

    /**
     * The MONOGDB spelling appears in both the name and the value, and the nacos key
     * weaver.im.monogdb.usesql repeats it, so lookups must use these letters exactly.
     */
    public static final String    WEAVER_IM_MONOGDB_USESQL        ="WEAVER_IM_MONOGDB_USESQL";
    public static final String    WEAVER_IM_DRIVER_SQLNAME        ="WEAVER_IM_DRIVER_SQLNAME";
    public static final String    WEAVER_IM_DRIVER_NAME         ="WEAVER_IM_DRIVER_NAME";
    public static final String    WEAVER_IM_DRIVER_URL         ="WEAVER_IM_DRIVER_URL";
    public static final String    WEAVER_IM_DRIVER_USER        ="WEAVER_IM_DRIVER_USER";
    public static final String    WEAVER_IM_DRIVER_PWD         ="WEAVER_IM_DRIVER_PWD";
    public static final String    WEAVER_IM_MYSQLDBNAME         ="WEAVER_IM_MYSQLDBNAME";
    public static final String    WEAVER_IM_DBETEAMS         ="WEAVER_IM_DBETEAMS";
    /**
     * DBPROXYLDLIBRARYPATH, the driver IP and port keys, and the two HTTP env keys are not reached
     * by any NacosMapping entry.
     */
    public static final String    DBPROXYLDLIBRARYPATH        ="DBPROXYLDLIBRARYPATH";
    public static final String    WEAVER_IM_DRIVER_SECRET        ="WEAVER_IM_DRIVER_SECRET";
    public static final String    WEAVER_IM_DRIVER_IP        ="WEAVER_IM_DRIVER_IP";
    public static final String    WEAVER_IM_DRIVER_PORT        ="WEAVER_IM_DRIVER_PORT";
    public static final String    HTTP_INTERNAL_ENV     ="HTTP_INTERNAL_ENV";
    public static final String    HTTPS_WEAPP_ENV        ="HTTPS_WEAPP_ENV";


    public static final String    WEAVER_IM_INSTALL    ="WEAVER_IM_INSTALL";
    public static final String    WEAVER_IM_LOG    ="WEAVER_IM_LOG";

    /**
     * The SID, center token and cluster IP keys have no nacos counterpart.
     */
    public static final String    WEAVER_IM_GROUP1_SID    ="WEAVER_IM_GROUP1_SID";
    public static final String    WEAVER_IM_HELPER1_SID    ="WEAVER_IM_HELPER1_SID";
    public static final String    WEAVER_IM_PPCHAT1_SID    ="WEAVER_IM_PPCHAT1_SID";
    public static final String    WEAVER_IM_CONNECT1_WS_SID    ="WEAVER_IM_CONNECT1_WS_SID";
    public static final String    WEAVER_IM_CONNECT1_TCP_SID    ="WEAVER_IM_CONNECT1_TCP_SID";

    public static final String    WEAVER_IM_CENTER_TOKEN    ="WEAVER_IM_CENTER_TOKEN";

    /**
     * WEAVER_IM_ES_ADDR is the only key in this trailing group that NacosMapping reaches, through
     * weaver.im.es.addr.
     */
    public static final String    WEAVER_IM_ES_ADDR    ="WEAVER_IM_ES_ADDR";

    public static final String    WEAVER_IM_CLUSTER_IPS    ="WEAVER_IM_CLUSTER_IPS";

    //nacos配置信息
    public static final String pushNacos_weaver_im_rockermq_addr="weaver.im.rockermq.addr";
    /**
     * Each dotted key below that appears in NacosMapping is a source there; lookup in the map runs
     * only from these names to the upper-case ones.
     */
    public static final String pushNacos_weaver_rabbitmq_user="weaver.rabbitmq.user";
    public static final String pushNacos_weaver_rabbitmq_pwd="weaver.rabbitmq.pwd";
    public static final String pushNacos_weaver_rabbitmq_host="weaver.rabbitmq.host";
    public static final String pushNacos_weaver_rabbitmq_port="weaver.rabbitmq.port";
    /**
     * weaver.im.mqtype and the rockermq address key above have no conf-side counterpart in the
     * map.
     */
    public static final String pushNacos_weaver_im_mqtype="weaver.im.mqtype";
    public static final String pushNacos_weaver_im_monogdb_usesql="weaver.im.monogdb.usesql";
    public static final String pushNacos_weaver_im_es_addr="weaver.im.es.addr";
    /**
     * Unlike its neighbours, this value has no weaver. prefix; the key text is im.cloud.api.host.
     */
    public static final String pushNacos_weaver_im_cloud_api_host="im.cloud.api.host";
    public static final String pushNacos_weaver_im_driver_sqlname="weaver.im.driver.sqlname";
    public static final String pushNacos_weaver_im_driver_name="weaver.im.driver.name";
    public static final String pushNacos_weaver_im_driver_url="weaver.im.driver.url";
    public static final String pushNacos_weaver_im_driver_user="weaver.im.driver.user";
    public static final String pushNacos_weaver_im_driver_pwd="weaver.im.driver.pwd";
    public static final String pushNacos_weaver_im_mysql_dbname="weaver.im.mysql.dbname";
    public static final String pushNacos_weaver_im_dbeteams="weaver.im.dbeteams";
    public static final String pushNacos_weaver_im_driver_secret="weaver.im.driver.secret";
    public static final String pushNacos_weaver_dbproxy_redis_ip="weaver.dbproxy.redis.ip";
    public static final String pushNacos_weaver_dbproxy_redis_pwd="weaver.dbproxy.redis.pwd";
    /**
     * The Redis type and senmaster keys for dbproxy and state are not mapped; only the ip or addr
     * and pwd keys are.
     */
    public static final String pushNacos_weaver_dbproxy_redis_type="weaver.dbproxy.redis.type";
    public static final String pushNacos_weaver_dbproxy_redis_senmaster="weaver.dbproxy.redis.senmaster";
    public static final String pushNacos_weaver_state_redis_senmaster="weaver.state.redis.senmaster";
    public static final String pushNacos_weaver_state_redis_addr="weaver.state.redis.addr";
    public static final String pushNacos_weaver_state_redis_pwd="weaver.state.redis.pwd";
    public static final String pushNacos_weaver_state_redis_type="weaver.state.redis.type";
    public static final String pushNacos_weaver_hook_redis_addr="weaver.hook.redis.addr";
    public static final String pushNacos_weaver_hook_redis_pwd="weaver.hook.redis.pwd";
    public static final String pushNacos_weaver_im_mongodb_user="weaver.im.mongodb.user";
    public static final String pushNacos_weaver_im_mongodb_pwd="weaver.im.mongodb.pwd";
    public static final String pushNacos_weaver_im_mongodb_ip="weaver.im.mongodb.ip";
    public static final String pushNacos_weaver_im_mongodb_port="weaver.im.mongodb.port";
    /**
     * weaver.im.mongodb.name is not mapped, while the addrs key below it is.
     */
    public static final String pushNacos_weaver_im_mongodb_name="weaver.im.mongodb.name";
    public static final String pushNacos_weaver_im_mongodb_addrs="weaver.im.mongodb.addrs";
    /**
     * Spelled pushnacos with a lowercase n, unlike the other names; it is not in the map.
     */
    public static final String pushnacos_weaver_im_mongodb_urlParam="weaver.im.mongodb.urlParam";
    /**
     * These three keys carry an env. prefix and cover standalone, sentinel and cluster Redis
     * addresses; none is in NacosMapping.
     */
    public static final String ENV_REDIS_STANDALONE="env.weaver.standalone.redis.addr";
    public static final String ENV_REDIS_SENTINEL="env.weaver.cache.redis.sentinel.nodes";
    public static final String ENV_REDIS_CLUSER="env.weaver.cache.layering-cache.redis.cluster";
    public static final String pushNacos_weaver_im_server_list="weaver.im.server.list";
    /**
     * Despite their upper-case names, these last four constants hold dotted keys, and none of them
     * has a map entry.
     */
    public static final String WEAVER_MIDDLE_NAME="weaver.middle.name";
    public static final String WEAVER_MIDDLE_PWD="weaver.middle.pwd";
    public static final String WEAVER_IM_USE_SECRET ="weaver.im.use.secret";
    public static final String WEAVER_IM_USE_REGISTER ="weaver.im.e10.use.register";

    //nacos和conf中字段对应
    public static final Map<String, String> NacosMapping = new HashMap<>();
    static {
        // Map keys are the dotted names and values are the conf names, so
        // get("weaver.rabbitmq.port") returns "RABBITMPORT"; going from a conf name back to a
        // nacos name means scanning the entries. Each dotted key is put once, so no entry
        // overwrites another. As a HashMap, the map does not iterate in this put order.
        NacosMapping.put(pushNacos_weaver_rabbitmq_user, RABBITMQUSER);
        NacosMapping.put(pushNacos_weaver_rabbitmq_pwd, RABBITMQPWD);
        NacosMapping.put(pushNacos_weaver_rabbitmq_host, RABBITMQHOST);
        NacosMapping.put(pushNacos_weaver_rabbitmq_port, RABBITMPORT);
        NacosMapping.put(pushNacos_weaver_im_monogdb_usesql, WEAVER_IM_MONOGDB_USESQL);
        NacosMapping.put(pushNacos_weaver_im_es_addr, WEAVER_IM_ES_ADDR);
        NacosMapping.put(pushNacos_weaver_im_driver_name, WEAVER_IM_DRIVER_NAME);
        NacosMapping.put(pushNacos_weaver_im_driver_sqlname, WEAVER_IM_DRIVER_SQLNAME);
        NacosMapping.put(pushNacos_weaver_im_driver_url, WEAVER_IM_DRIVER_URL);
        NacosMapping.put(pushNacos_weaver_im_driver_user, WEAVER_IM_DRIVER_USER);
        NacosMapping.put(pushNacos_weaver_im_driver_pwd, WEAVER_IM_DRIVER_PWD);
        NacosMapping.put(pushNacos_weaver_im_mysql_dbname, WEAVER_IM_MYSQLDBNAME);
        NacosMapping.put(pushNacos_weaver_im_dbeteams, WEAVER_IM_DBETEAMS);
        NacosMapping.put(pushNacos_weaver_im_driver_secret, WEAVER_IM_DRIVER_SECRET);
        NacosMapping.put(pushNacos_weaver_dbproxy_redis_ip, WEAVER_DBPROXY_REDIS_IP);
        NacosMapping.put(pushNacos_weaver_dbproxy_redis_pwd, WEAVER_DBPROXY_REDIS_PWD);
        NacosMapping.put(pushNacos_weaver_state_redis_addr, WEAVER_STATE_REDIS_ADDR);
        NacosMapping.put(pushNacos_weaver_state_redis_pwd, WEAVER_STATE_REDIS_PWD);
        NacosMapping.put(pushNacos_weaver_hook_redis_addr, WEAVER_HOOK_REDIS_ADDR);
        NacosMapping.put(pushNacos_weaver_hook_redis_pwd, WEAVER_HOOK_REDIS_PWD);
        NacosMapping.put(pushNacos_weaver_im_mongodb_user, WEAVER_IM_MONGODB_USER);
        NacosMapping.put(pushNacos_weaver_im_mongodb_pwd, WEAVER_IM_MONGODB_PWD);
        NacosMapping.put(pushNacos_weaver_im_mongodb_ip, WEAVER_IM_MONGODB_IP);
        NacosMapping.put(pushNacos_weaver_im_mongodb_addrs, WEAVER_IM_MONGODB_ADDRS);
        // The stored value is the text WEAVER_IM_MONGODB_PORT, taken from the MONGODB_PORT
        // constant.
        NacosMapping.put(pushNacos_weaver_im_mongodb_port, MONGODB_PORT);
    }

}
