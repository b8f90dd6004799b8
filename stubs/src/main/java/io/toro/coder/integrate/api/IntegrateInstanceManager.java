/*
 * Stand-in for the integrate API bundle of the larger program: the server APIs of the instance
 * that a workspace path "/<instance>/..." names.
 */
package io.toro.coder.integrate.api;

import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface IntegrateInstanceManager {

    Optional<ApiFactory> getApiFactoryFromPath(String path);

    interface ApiFactory {

        CodeSearchApi getCodeSearchApi();
    }

    interface CodeSearchApi {

        /**
         * The code files that refer to the namespace, the file of that namespace left out.
         */
        CompletableFuture<ReferenceSearchResult> searchReferenceAsync(String namespace, List<String> types);
    }
}
