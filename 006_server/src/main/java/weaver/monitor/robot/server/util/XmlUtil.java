package weaver.monitor.robot.server.util;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import cn.hutool.core.util.StrUtil;

/**
 * Tomcat server.xml / context.xml 等 XML 文件的标签与属性读取
 */
public class XmlUtil {

    private static final Logger logger = LogManager.getLogger(XmlUtil.class.getName());

    /** 取不到时的返回值，与调用方的判断一致 */
    private static final String NOT_FOUND = "获取失败";

    /**
     * 第一个名为 tag 且属性 attr 等于 value 的元素；attr 为空时取第一个名为 tag 的元素。取不到返回 null
     */
    public static Element getTag(String path, String tag, String attr, String value) {
        Document document = parse(path);
        if (document == null) {
            return null;
        }
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (StrUtil.isEmpty(attr) || StrUtil.equals(element.getAttribute(attr), value)) {
                return element;
            }
        }
        return null;
    }

    /**
     * 第一个名为 tag 且带有属性 attr 的元素上该属性的值；取不到返回 "获取失败"
     */
    public static String getAttribute(String path, String tag, String attr) {
        Document document = parse(path);
        if (document == null) {
            return NOT_FOUND;
        }
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (element.hasAttribute(attr)) {
                return element.getAttribute(attr);
            }
        }
        return NOT_FOUND;
    }

    private static Document parse(String path) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            logger.error("解析xml失败:" + path, e);
            return null;
        }
    }
}
