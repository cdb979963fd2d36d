package com.zaltalio.hbnative;

// Determine how content will be rendered
public
enum MainContentRenderType {
    // As text title
    AsTitles,
    // As text title on top of an image
    AsTitlesAndImages,
    // As a page or as a part in ScrollView
    AsPreview
}
