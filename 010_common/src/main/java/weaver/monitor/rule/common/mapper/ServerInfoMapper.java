package weaver.monitor.rule.common.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.ServerInfo;

@Mapper
public interface ServerInfoMapper extends BaseMapper<ServerInfo> {

    @Select("select * from server_info where enable=1 and servertype=#{servertype} order by server_name, id")
    List<ServerInfo> getServerInfosByType(@Param("servertype") String servertype);
}
