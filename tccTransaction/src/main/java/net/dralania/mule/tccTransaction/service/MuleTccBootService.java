/*
 * Startup hook that receives the framework configuration.
 */
package net.dralania.mule.tccTransaction.service;

import net.dralania.mule.tccTransaction.MuleTccConfig;

/**
 * 框架启动服务
 */
public interface MuleTccBootService {

    void initialization(MuleTccConfig config);
}
