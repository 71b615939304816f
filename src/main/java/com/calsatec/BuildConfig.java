package com.calsatec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.calsatec";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 176;

  public static final String VERSION_NAME = "1.0.173";

  public static final String LICENSE_PUBLIC_MODULUS = "c599e5640e9ff91371fe9626e612bb0eb6fd8e75168388f2fedcc2d1ddbc38ff9783b7c195eb645e7cdd0b00568dbd9dff550a9daf3f599ce7263302277e87d6fee906168fe89772aa61c6eb26eec164180fce0db3c55030fb9151aba5704b728af70c98abb83aee1e95f47927824cda77bdea5bf6d9ea1eb8b9cf2d7a7cb23e802ae034eadd4f017800c25fe9e625d6fdd6e155b4615c673bdb8d576637575cd36ac264e5974beb67037ce60426e55b4378897a973e69a36f7fe1b9a332d32a041747dc6b830c214bba8f42055aad671e618d52bec62db5d425f67e96bf38218f4ae123831f8a3a63eda207020a02eecf3a2927d4fb5b68016a2f83fe637e8f";

  public static final int LICENSE_PUBLIC_EXPONENT = 65537;

  public static final String REMOTE_CONTENT_BASE_URL = "https://content.example";
}
