package weaver.monitor.rule.common.mapper;

import org.apache.ibatis.annotations.Mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.E10druidpoolinfo;

@Mapper
public interface E10druidpoolinfoMapper extends BaseMapper<E10druidpoolinfo> {
}
