/*
 * Takes a packet's JSON body, reads its "content" text and passes it to TopHLogUtil.writeTopHLog
 * along with the packet's sign as the IP.
 */
package weaver.monitor.rule.netty.handler;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.netty.handler.BasePacketHandler;
import weaver.monitor.netty.protocol.packet.DataPacket;
import weaver.monitor.rule.common.util.TopHLogUtil;

public class TopHCollectHandler extends BaseServerHandler implements BasePacketHandler {
	
	@Override
	public Object run(DataPacket message) 
	{
		try
		{
			// A body that is not a JSONObject throws ClassCastException, which the catch below
			// prints.
			JSONObject data = (JSONObject)message.getBody();
			
			String content = data.getString("content");
			String ip = message.getSign();
			TopHLogUtil.writeTopHLog(ip, content);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Always returns null.
		return null;
	}

}
