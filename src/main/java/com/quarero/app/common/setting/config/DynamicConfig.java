package com.quarero.app.common.setting.config;

/**
 * 设备动态配置信息
 */
public class DynamicConfig extends BaseConfig {
}
