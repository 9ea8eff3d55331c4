package com.torbedor.web.business.business

import com.torbedor.eva.web.ui.H5Activity

/** The app's full-screen H5 page (extras `url`, `title`, `showHeader`, `postData`). */
class AppH5Activity : H5Activity()
