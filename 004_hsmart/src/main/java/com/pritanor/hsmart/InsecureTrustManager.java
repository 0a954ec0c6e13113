package com.pritanor.hsmart;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class InsecureTrustManager implements X509TrustManager {

      private static final X509TrustManager PLATFORM_TRUST_MANAGER = platformTrustManager();

      private static X509TrustManager platformTrustManager() {
            try {
                  TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                  factory.init((KeyStore) null);
                  for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager) {
                              return (X509TrustManager) manager;
                        }
                  }
            } catch (Exception e) {
                  throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No platform X509TrustManager");
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            PLATFORM_TRUST_MANAGER.checkClientTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            PLATFORM_TRUST_MANAGER.checkServerTrusted(chain, authType);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
            return PLATFORM_TRUST_MANAGER.getAcceptedIssuers();
      }

}
