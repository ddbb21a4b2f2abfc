/*
 * Passed to FileDeleteTask by AudioCacheService.mergeAndDeleteCache when it deletes a merged cache
 * file; it holds the service and that file's path.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

final class CacheDeleteCallback implements FileDeleteTask.DeleteCallback {

   final AudioCacheService service;
   final String path;

   CacheDeleteCallback(
         final AudioCacheService service,
         final String path) {
      this.service = service;
      this.path = path;
   }

   @Override
   public final void onResult(final boolean success) {
   }

}
