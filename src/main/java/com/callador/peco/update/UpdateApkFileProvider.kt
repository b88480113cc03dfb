package com.callador.peco.update

import android.support.v4.content.FileProvider

/**
 * UpdateApkFileProvider 仅作为更新文件提供者，用于更新时授权用户访问下载文件
 */
class UpdateApkFileProvider : FileProvider()
