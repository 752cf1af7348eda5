// Stand-in for the platform's dispatch service of an app: invokes a method of one of its services.
package kd.bos.service;

public interface DispatchService {

    Object invoke(String factoryQualifiedPrefix, String appServiceName, String methodName, Object... paras);
}
