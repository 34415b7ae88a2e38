package weaver.monitor.robot.core.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 修改 xml 配置：configMatch 为 XPath，匹配到的元素改文本、属性改属性值，写回文件。
 */
public class ModifyConfigUtil {

    private static final Logger logger = LogManager.getLogger(ModifyConfigUtil.class.getName());

    private ModifyConfigUtil() {
    }

    /**
     * 至少改到一处并写回成功时返回 true。
     */
    public static boolean setXmlConfigValue(String fullPath, String configMatch, String value) {
        try {
            File file = new File(fullPath);
            if (!file.isFile()) {
                return false;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            SecurityUtil.setDBFFeature(factory);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().compile(configMatch)
                    .evaluate(doc, XPathConstants.NODESET);
            if (nodes.getLength() == 0) {
                return false;
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    node.setNodeValue(value);
                } else {
                    node.setTextContent(value);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
            return true;
        } catch (Exception e) {
            logger.error("setXmlConfigValue error, path: {}, match: {}", fullPath, configMatch, e);
            return false;
        }
    }
}
