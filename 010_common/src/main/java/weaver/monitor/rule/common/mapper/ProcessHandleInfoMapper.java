package weaver.monitor.rule.common.mapper;

import org.apache.ibatis.annotations.Mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.collect.ProcessHandleInfo;

@Mapper
public interface ProcessHandleInfoMapper extends BaseMapper<ProcessHandleInfo> {
}
