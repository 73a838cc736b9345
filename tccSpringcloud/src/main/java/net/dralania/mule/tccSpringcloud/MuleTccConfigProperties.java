/*
 * Binds configuration under the mule-tcc prefix onto the inherited MuleTccConfig settings, plus
 * the list of HTTP status codes treated as success. ignoreInvalidFields makes fields whose values
 * cannot be bound get skipped instead of failing startup.
 */
package net.dralania.mule.tccSpringcloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dralania.mule.tccTransaction.MuleTccConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 
 * @apiNote MuleTcc程序配置属性
 */
@Component
@EnableConfigurationProperties
@ConfigurationProperties(
		prefix = "mule-tcc",
		ignoreInvalidFields = true
)
public class MuleTccConfigProperties extends MuleTccConfig{
	private final static Logger log = LoggerFactory.getLogger(MuleTccConfigProperties.class);
	
	/**
	 * 接口调用返回的成功响应码集合<br>
	 * 默认为 \[200\]
	 */
	public List<Integer> successCode = new ArrayList<>(Arrays.asList(200));
	
	/**
	 * 获取接口调用返回的成功响应码集合<br>
	 * 默认为 \[200\]
	 */
	public List<Integer> getSuccessCode() {
		return successCode;
	}

	/**
	 * 设置接口调用返回的成功响应码集合<br>
	 * 默认为 \[200\]
	 */
	public void setSuccessCode(List<Integer> successCode) {
		// Replaces the whole list, so configuring [201] drops the default 200 unless it is listed
		// again. The filter keeps whatever list is present when the filter is built.
		this.successCode = successCode;
	}
}
